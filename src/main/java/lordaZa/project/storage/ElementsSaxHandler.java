/*
 * Turns a saved elements document into element-creation events: each element tag that sits inside
 * an elements tag becomes a map from Command keys to values, which is handed to the selected
 * device's listener. Element tags outside an elements tag are ignored, and only tag start and end
 * events matter.
 */
package lordaZa.project.storage;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.ResponseHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ElementsSaxHandler extends DefaultHandler{
	/**
	 * Set by the opening elements tag and cleared by its closing tag, so element tags are read
	 * only between the two.
	 */
	private boolean insideElements;
	
	@Override
	public void characters(char[] ch, int start, int length) {
		//nothing to do
	}

	@Override
	public void endDocument() {
		//nothing to do
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if(localName.equals("elements")){
			insideElements = false;
		}
	}

	@Override
	public void startDocument() {
		//nothing to do
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes){
		if(localName.equals("elements")){
			insideElements = true;
			return;
		}
		if(localName.equals("element") && insideElements){
			HashMap<Command,Object> args = new HashMap<Command,Object>();
			for(int i=0; i<attributes.getLength(); i++){	
				// Attribute names that Command.find does not recognise are skipped rather than
				// stored.
				Command key = Command.find(attributes.getLocalName(i));
				if(key==null){
					continue;
				}
				else if(key.equals(Command.of(CommandKey.TYPE))){
					// The type, the widget-kind keys and the text position have values that are
					// themselves resolved to a Command; scene index and all other keys keep the
					// raw attribute string.
					args.put(key, Command.find(attributes.getValue(i)));
				}
				else if(key.equals(Command.of(CommandKey.STICK3_BUTTON)) || key.equals(Command.of(CommandKey.STICK3_SLIDER))
						|| key.equals(Command.of(CommandKey.STICK3_COLOR_WHEEL)) || key.equals(Command.of(CommandKey.STICK3_LABEL))
						|| key.equals(Command.of(CommandKey.STICK3_DIAL)) || key.equals(Command.of(CommandKey.STICK1_BUTTON))
						|| key.equals(Command.of(CommandKey.STICK1_SLIDER)) || key.equals(Command.of(CommandKey.STICK1_LABEL))){
					args.put(key, Command.find(attributes.getValue(i)));
				}
				else if(key.equals(Command.of(CommandKey.SCENE_INDEX))){
					args.put(key, attributes.getValue(i));
				}
				else if(key.equals(Command.of(CommandKey.TEXT_POSITION))){
					args.put(key, Command.find(attributes.getValue(i)));
				}
				else {
					args.put(key, attributes.getValue(i));
				}
			}
			// When the selected device has no listener, the map is dropped without effect.
			ResponseHandler rH= DiscoveryManager.selectedDevice.getListener();
			if(rH!=null){
				rH.onAddElement(args);
			}
		}
	}	
}

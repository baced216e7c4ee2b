/*
 * Lists every protocol key as a constant paired with the string used on the wire, which toString
 * returns and Command.find matches without regard to case. The constants cover protocol commands,
 * device and control names, scene events, element type tags, touch event tags, text positions and
 * element properties.
 */
package lordaZa.project.protocol;

public enum CommandKey
{  
	/**
	 * Order matters to Command.find, which takes the first constant whose string matches ignoring
	 * case.
	 */
	NULLE				("--"),
	DISCOVER            ("discover"),
	READY				("ready"),
	EXIT				("exit"),
	UPDATE_ELEMENT		("update_element"),
	ALIVE				("alive"),
	ADD_ELEMENT			("add_element"),
	REMOVE_ELEMENT		("remove_element"),
	SET_LAYER			("set_layer"),
	ADD_PAGE			("add_page"),
	REMOVE_PAGE			("remove_page"),
	SET_PAGE_LAYER		("set_page_layer"),
	CLEAR_SCREEN		("clear_screen"),
	DONE				("done"),
	REFRESH				("refresh"),
	ACTION				("action"),
	LEARN_MODE			("learn_mode"),
	ICON			    ("icon"),
	IP    			    ("ip"),
	PORT				("port"),
	OBJECT_COUNT		("object_count"),
	
	/**
	 * Strings here keep their exact case and may contain spaces, as in "Page selection"; toString
	 * returns them unchanged.
	 */
	DASLIGHT			("Daslight"),
	ENCODING			("encoding"),
	SIUDI_7B_PAGE		("Page selection"),
	SIUDI_7B_SCENE		("Scene7Bselection"),
	SIUDI_7B_SLIDER		("Siudi7BSlider"),
	SIUDI_7B_BUTTON		("Siudi7BButton"),
	SIUDI_7B_COLOR		("Siudi7BColor"),
	SIUDI_7B_LABEL		("Siudi7BLabel"),
	SIUDI_7B_DIAL		("Siudi7BDial"),
	
	STICK1_SLIDER		("Stick1Slider"),
	STICK1_BUTTON		("Stick1Button"),
	STICK1_LABEL		("Stick1Label"),
	STICK1_PAGE_VALUE	("stick1_page_value"),
	STICK1_SCENE_VALUE	("stick1_scene_value"),
	STICK1_PAGE_SCENE_VALUE	("stick1_page_scene_value"),
	STICK1_MODE_VALUE	("stick1_mode_value"),
	STICK1_SLIDER_VALUE	("stick1_slider_value"),
	
	BUTTON_1			("Button1"),
	BUTTON_2			("Button2"),
	BUTTON_3			("Button3"),
	BUTTON_4			("Button4"),
	BUTTON_5			("Button5"),
	BUTTON_6			("Button6"),
	BUTTON_7			("Button7"),
	BUTTON_8			("Button8"),
	PAGE_UP				("PageUp"),
	PAGE_DOWN			("PageDown"),
	SELECT				("Select"),
	BLACKOUT			("Blackout"),
	/**
	 * Constant names and strings can differ in meaning as well as in case, e.g. DECREMENT is sent
	 * as "Left" and RESET_CHANGES as "Hand", so match on the string, not the name.
	 */
	DECREMENT			("Left"),
	POWER				("OnOff"),
	INCREMENT			("Right"),
	RESET_CHANGES		("Hand"),
	DISPLAY_COLOR		("Color"),
	DISPLAY_DIMMER		("Dimmer"),
	DISPLAY_SPEED		("Speed"),
	DISPLAY_SCENE		("Scene"),
	SET					("Set"),
	CANCEL				("Cancel"),
	SLIDE				("Slider"),
	STICK3_EVENT_NAME	("Stick3EventName"),
	
	SCENE_OFF			("eSceneOff"),
	SCENE_ON			("eSceneOn"),
	SCENE_PAUSE_OFF		("eScenePauseOff"),
	SCENE_PAUSE_ON		("eScenePauseOn"),
	SCENE_RESET_CHANGES	("eSceneReset"),
	SCENE_BLACKOUT_OFF	("eBlackOutOff"),
	SCENE_BLACKOUT_ON	("eBlackOutOn"),
	SCENE_DIMMER		("eSceneDimmerSet"),
	SCENE_SPEED			("eSceneSpeedSet"),
	SCENE_COLOR			("eSceneColorSet"),
	SCENE_INDEX			("eSceneNumber"),
	SCENE_NAME			("sSceneName"),
	
	STICK3_SCENE_STATE 	("Stick3SceneState"),
	STICK3_BUTTON		("Stick3Button"),
	STICK3_SLIDER		("Stick3Slider"),
	STICK3_COLOR_WHEEL	("Stick3ColorWheel"),
	STICK3_DIAL	        ("Stick3Dial"),
	STICK3_LABEL		("Stick3Label"),
	STICK3_PAN_TILT		("Stick3PanTilt"),
	
	
	// element tags
	ELEMENT				("elm"),
	BUTTON				("btn"),
	SLIDER				("sld"),
	LABEL				("lbl"),
	DIAL				("dial"),
	COLOR_WHEEL			("cw"),
	PAN_TILT			("pt"),
	GROUP				("grp"),
	INCREMENT_WHEEL		("iw"),

	// event TAGS
	TYPE				("type"),
	DOWN				("down"),
	MOVE				("move"),
	UP					("up"),
	EVENT				("event"),
	
	// text position tags
	TOP_LEFT			("tleft"),
	TOP_CENTER			("tcenter"),
	TOP_RIGHT			("tright"),
	CENTER_LEFT			("cleft"),
	CENTER_CENTER		("ccenter"),
	CENTER_RIGHT		("cright"),
	BOTTOM_LEFT			("bleft"),
	BOTTOM_CENTER		("bcenter"),
	BOTTOM_RIGHT		("bright"),
	
	// text position tag
	TEXT_POSITION		("text_position"),
	
	// properties 
	ID					("id"),
	PAGE				("page"),
	MASTER_GROUP		("master"),
	SLAVE_GROUP			("slave"),
	MASTER_VALUE		("master_value"),
		
	WIDTH				("width"),
	HEIGHT				("height"),
	X					("x"),
	Y					("y"),
	VALUE				("value"),
	IS_BISTATE			("is_bistate"),
	NAME				("name"),
	GRID_SIZE			("grid_size"),
	
	IS_HORIZONTAL		("is_horizontal"),
	
	MIN_VALUE			("min_value"),
	MAX_VALUE			("max_value"),
	DIAMETER			("diameter"),
	DIAMETER_BUTTON		("diameter_button"),
	OFFSET_ANGLE		("offset_angle"),
	
	BKGD_COLOR_UP		("background_color_up"),
	BKGD_COLOR_DOWN		("background_color_down"),	
	BKGD_IMG_UP			("background_img_up"),
	BKGD_IMG_DOWN		("background_img_down"),	
	BKGD_COLOR			("background_color"),
	BKGD_IMG			("background_img"),
	BKGD_COLOR_CURSOR	("background_color_cursor"),
	BKGD_IMG_CURSOR		("background_img_cursor"),	
	BKGD_PICTURE		("background_picture"),
	
	HIDE_VALUE			("hide_value"),  
	TEXT_COLOR			("text_color"),
	TEXT_SIZE			("text_size"),
	BUTTON_IMG			("button_img"),
	BUTTON_COLOR		("button_color"),
	GRID_COLOR			("grid_color"),
	
	OFFSET				("offset"),
	X_CURSOR			("x_cursor"),
	Y_CURSOR			("y_cursor"),
	LOCK_PAN			("lock_pan"),
	LOCK_TILT			("lock_tilt"),
    IS_SURROUNDED       ("is_surrounded"),
    
    /**
     * The semicolon ends the constant list; every constant must pass its wire string to the
     * constructor below.
     */
    DELETE 				("delete");
	
	/**
	 * Wire string for the constant, fixed at construction.
	 */
	private String key;
	
	CommandKey(String key) { this.key = key; }
	
	/**
	 * Returns the wire string rather than the constant name, e.g. UPDATE_ELEMENT gives
	 * "update_element", which is what Command stores as its key.
	 */
	@Override
	public String toString() { return key; }
}

/*
 * Receives commands that add, remove or clear pages and elements, set layers and request
 * refreshes. Each callback gets a map from Command to value, except onObjectCount, which gets a
 * plain int.
 */
package lordaZa.project.stick;

import java.util.HashMap;

import lordaZa.project.protocol.Command;

public interface ResponseHandler {
    void onAddPage(HashMap<Command, Object> cmd);

    void onDone(HashMap<Command, Object> cmd);

    void onClearScreen(HashMap<Command, Object> cmd);

    void onRefreshRequested(HashMap<Command, Object> cmd);

    void onAddElement(HashMap<Command, Object> cmd);

    void onObjectCount(int count);

    void onRemoveElement(HashMap<Command, Object> cmd);

    void onRemovePage(HashMap<Command, Object> cmd);

    void onSetLayer(HashMap<Command, Object> cmd);

    void onSetPageLayer(HashMap<Command, Object> cmd);
}

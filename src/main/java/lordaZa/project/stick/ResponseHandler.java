package lordaZa.project.stick;

import java.util.HashMap;

import lordaZa.project.protocol.Command;

public interface ResponseHandler {
    void onConfig(HashMap<Command, Object> cmd);

    void onOpen(HashMap<Command, Object> cmd);

    void onGet(HashMap<Command, Object> cmd);

    void onRead(HashMap<Command, Object> cmd);

    void onAlive(HashMap<Command, Object> cmd);

    void onStatus(int status);

    void onMode(HashMap<Command, Object> cmd);

    void onTest(HashMap<Command, Object> cmd);

    void onZone(HashMap<Command, Object> cmd);

    void onBind(HashMap<Command, Object> cmd);
}

package lordaZa.project.discovery.transfer;

/**
 * Interface Callback, вызывается из {@link FileReceiver}.
 */
public interface TransferCallback {

    /**
     * Оповещает о чем {@code socket} приступил к передаче файла.
     */
    void onTransferStart();

    /**
     * Оповещает о завершении ожидания или передачи файла.
     *
     * @param status статус передачи файла
     * @param path   путь к файлу, может быть пустым
     */
    void onFinish(boolean status, String path);

}

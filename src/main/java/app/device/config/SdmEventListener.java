package app.device.config;

import android.content.Intent;

/**
 * Callback для событий, связанных с SDM
 */
public interface SdmEventListener {
    /**
     * Метод-обработчик обновлений SDM
     *
     * @param intent намерение
     */
    void onSdmUpdates(Intent intent);

    /**
     * Метод-обработчик получения данных от устройства
     *
     * @param dataType тип полученных данных
     * @param sendType тип отправки данных
     * @param result результат
     * @param sizeResult размер результата
     * @param sendResultResponse требуется ли отправка ответа
     * @param bleName Bluetooth устройство
     */
    void onReceiveData(String bleName, int dataType, int sendType, int sizeResult, int sendResultResponse, Object result);

    /**
     * Метод-обработчик изменения статуса подключения устройства
     *
     * @param statusCode новый статус
     */
    void onConnectionStatus(String bleName, int statusCode);
}

package app.device.config;

/**
 * Modelo de dados para registro de dispositivo.
 *
 */
public class DeviceRecord {

    //region ==================== Campos ====================
    /** Nome do dispositivo */
    public String name = "";
    /** Tipo do dispositivo */
    public int type = 0;
    /** Endereço do dispositivo */
    public String address = "";
    /** Rótulo do dispositivo */
    public String label = "";
    /** Indica se está ativo */
    public boolean active = false;
    /** Indica se está pareado */
    public boolean paired = false;
    //endregion

    DeviceRecord() {}
}

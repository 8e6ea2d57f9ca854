/*
 * Shared string keys for protocol parameters and for the device word, grouped into general
 * protocol fields, action fields, error and warning text, partner, device and vehicle fields,
 * service messages, info-query outputs, and content metadata. Interface fields are implicitly
 * public static final, so callers and implementers use them as compile-time constants. Values are
 * matched by exact text, so changing a string changes what the other side of the protocol
 * receives.
 */
package cz.sytanor.asap.comm.client;

public interface AsapParam {

    String ASAP_COMMAND = "_cmd_";
    String ASAP_ALLOWED = "asap.allowed";
    /**
     * AsapContext.setCoord stores the encoded AsapCoord string under this key.
     */
    String ASAP_COORDINATE = "_coord_";
    String ASAP_SERVICE_MSG = "_msg_";
    String ASAP_RESPONSE = "response";
    String ASAP_CHANGE_VEHICLE = "change.vehicle";
    String ASAP_VER = "_ver_";
    String ASAP_NEW_VERSION = "asap.new.version";
    /**
     * AsapContext also uses this key for the client-id word it writes right after the head, and it
     * reads that word with a size limit of 100.
     */
    String ASAP_DEVICE = "_dev_";
    String ASAP_PHONE_NUMBER = "asap.phone.number";
    String ASAP_SHUTDOWN = "asap.shutdown";
    String ASAP_INFO_MESSAGE = "asap.info.message";
    String ASAP_CANCELED = "canceled";
    String ASAP_DELETE_LOG = "delete.log";
    String ASAP_FLUSH_LOG = "flush.log";
    String ASAP_SWITCH_ACTION_TYPE = "asap.switch.action.type";

    String ACTION_ID = "action.id";
    String ACTION_STATE = "action.state";
    String ADDITIONAL_STATE_DATA = "action.additional.data";
    String ACTION_DETAILS = "action.details";
    String ASAP_ACTION_ASSIGN_EXPIRES = "action.assign.expires";

    String ERROR_TEXT = "errtxt";
    String WARN_TEXT = "warntxt";

    String PARTNER_ID = "partner.id";
    String DEVICE_ID = "device.id";
    String DEVICE_TYPE = "device.type";
    String DEVICE_CONFIG = "device.config";
    String DEVICE_PARAM = "device.param";

    String VEHICLE_ID = "vehicle.id";
    String VEHICLE_NFC_ID = "vehicle.nfc";
    String VEHICLE_DETAILS = "vehicle.details";

    String ServiceMessage_operatorMessage = "ServiceMessage.operatorMessage";
    String ServiceMessage_appUpdateAvailable = "ServiceMessage.updateAvailable";

    String GetInfo_out_partnerInfo = "partnerInfo";
    String GetInfo_out_vehicleInfo = "vehicleInfo";
    String GetInfo_out_actionInfo = "actionInfo";
    String GetInfo_out_deviceInfo = "deviceInfo";


    /**
     * The Information and Documentation keys use identical strings, so each pair is the same key,
     * e.g. Information_contentType equals Documentation_contentType.
     */
    String Information_contentType = "contentType";
    String Information_contentName = "contentName";
    String Information_contentTitle = "contentTitle";
    String Information_contentDesc = "contentDesc";
    String Information_createTime = "createTime";
    String Information_contentBytes = "contentBytes";

    String Documentation_contentType = "contentType";
    String Documentation_contentName = "contentName";
    String Documentation_contentTitle = "contentTitle";
    String Documentation_contentDesc = "contentDesc";
    String Documentation_createTime = "createTime";
    String Documentation_contentBytes = "contentBytes";


}

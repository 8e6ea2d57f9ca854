/*
 * Holds one order record in plain mutable fields: client, vehicle, incident, service and target
 * locations, distances, state and picture flags. A second group of detail strings has getters only
 * and is filled in one step by setDetails. Integer codes for vehicle type, state and position,
 * operation type, order state and operation category are declared as constants. The class never
 * checks stored values against them. One full constructor restores a record with a known id and
 * creation time. The other builds a new record with id -1 and the current time, and the empty
 * constructor leaves every field at its Java default.
 */
package cz.sytanor.android.asap.db;

    /**
     * Action data class.
     *
     */
    public class ActionData {

        /**
         * Local record id: -1 from the constructor without an id, 0 from the empty constructor,
         * and whatever setId writes afterwards.
         */
        private int id;
        /**
         * Identifier kept separately from id; nothing in this class links the two.
         */
        private long extId;
        /**
         * Creation time in milliseconds since the epoch when set by the constructor that has no
         * created parameter.
         */
        private long created;
        private long selectedCarExtId;
        private int operationType;
        private String clientName;
        private String phone;
        private String plate;
        private String carDesc;
        /**
         * The field name keeps this spelling, while its constructor parameter and accessors use
         * getCarWeight and setCarWeight.
         */
        private int carWeigth;
        private int carType;
        /**
         * carType, carState and carPosition hold the TYPE_, STATE_ and POSITION_ codes below, but
         * any int is accepted.
         */
        private int carState;
        private int carPosition;
        private String incidentDesc;
        private String serviceAddress;
        /**
         * Coordinates are stored as ints, and this class does no conversion on them.
         */
        private int serviceLat;
        private int serviceLon;
        /**
         * Distances and route length are plain doubles; this class computes none of them.
         */
        private double distanceToService;
        private String targetAddress;
        private int targetLat;
        private int targetLon;
        private double distanceToTarget;
        private double routeLength;
        /**
         * Holds one of the ACTION_STATE_ codes, unchecked.
         */
        private int actionState;
        /**
         * Both flags default to false under the empty constructor.
         */
        private boolean servicePicturesRequired;
        private boolean targetPicturesRequired;

    /**
     * Crashed vehicle type's definition
     */
        public static final int TYPE_SINGLE_CAR = 0;
        public static final int TYPE_CAR_CART = 1;
        public static final int TYPE_CAR_SEMI = 2;
        public static final int TYPE_CAR_TRAILER = 3;
        public static final int TYPE_DRAY = 4;
        public static final int TYPE_TANK = 5;
        public static final int TYPE_CAR_EXTENSION = 6;
        /**
         * -1 is the catch-all for a type outside the listed codes; the state and position groups
         * use -1 the same way.
         */
        public static final int TYPE_OTHER = -1;

    /**
     * Crashed vehicle state's definition
     */
        public static final int STATE_ON_WHEEL = 0;
        public static final int STATE_ON_SIDE = 1;
        public static final int STATE_ON_ROOF = 2;
        public static final int STATE_OTHER = -1;

    /**
     * Crashed vehicle position's definition
     */
        public static final int POSITION_ON_ROAD = 0;
        public static final int POSITION_ON_PARKING = 1;
        public static final int POSITION_OUTSIDE_ROAD = 2;
        public static final int POSITION_UNDER_SLOPE = 3;
        public static final int POSITION_OTHER = -1;

    /**
     * Order's operation type definition
     */
        public static final int OPERATION_WITH_DRAW = 0;
        public static final int OPERATION_WITHOUT_DRAW = 1;

    /**
     * Order's state definition
     */
        public static final int ACTION_STATE_WAITING = 0;
        public static final int ACTION_STATE_ACTIVE = 1;
        public static final int ACTION_STATE_DONE = 2;
        public static final int ACTION_STATE_PAUSED = 3;
        public static final int ACTION_STATE_CANCELED_BY_USER = 4;
        public static final int ACTION_STATE_CANCELED_BY_TIMEOUT = 5;
        public static final int ACTION_STATE_CANCELED_BY_SERVER = 6;

    /**
     * Order's operation category definition
     */
        public static final int REPAIR = 4;
        public static final int REPAIR_WITH_DRAW = 6;
        public static final int CRASH_OC = 5;
        public static final int CRASH_WITH_PROPERTY = 3;
        public static final int CRASH_WITH_VEHICLE = 2;
        public static final int CRASH_OC_REPAIR = 7;
        public static final int CRASH_WITH_PROPERTY_REPAIR = 8;
        public static final int CRASH_WITH_VEHICLE_REPAIR = 9;

        /**
         * Every field keeps its Java default: id 0, numbers 0, strings null, flags false. carType
         * 0 therefore reads as TYPE_SINGLE_CAR, and actionState 0 as ACTION_STATE_WAITING.
         */
        public ActionData() {
            // empty constructor
        }

        /**
         * Restores a full record. The last two parameters come as targetPicturesRequired, then
         * servicePicturesRequired, the reverse of the field order, so callers must pass them in
         * that order.
         */
        public ActionData(int id, long extId, long created, long selectedCarExtId,
                int operationType, String clientName, String phone, String plate,
                String carDesc, int carWeight, int carType, int carState, int carPosition,
                String incidentDesc, String serviceAddress, int serviceLat, int serviceLon,
                double distanceToService, String targetAddress, int targetLat, int targetLon,
                double distanceToTarget, double routeLength, int actionState,
                boolean targetPicturesRequired, boolean servicePicturesRequired) {
            this.id = id;
            this.extId = extId;
            this.created = created;
            this.selectedCarExtId = selectedCarExtId;
            this.operationType = operationType;
            this.clientName = clientName;
            this.phone = phone;
            this.plate = plate;
            this.carDesc = carDesc;
            this.carWeigth = carWeight;
            this.carType = carType;
            this.carState = carState;
            this.carPosition = carPosition;
            this.incidentDesc = incidentDesc;
            this.serviceAddress = serviceAddress;
            this.serviceLat = serviceLat;
            this.serviceLon = serviceLon;
            this.distanceToService = distanceToService;
            this.targetAddress = targetAddress;
            this.targetLat = targetLat;
            this.targetLon = targetLon;
            this.distanceToTarget = distanceToTarget;
            this.routeLength = routeLength;
            this.actionState = actionState;
            // The two picture flags are assigned by name, so the swapped parameter order above
            // still lands each flag in its own field.
            this.servicePicturesRequired = servicePicturesRequired;
            this.targetPicturesRequired = targetPicturesRequired;
        }

        /**
         * Builds a new record with the same fields minus id and created. The picture flags keep
         * the same target-then-service parameter order.
         */
        public ActionData(long extId, long selectedCarExtId,
                int operationType, String clientName, String phone, String plate,
                String carDesc, int carWeight, int carType, int carState, int carPosition,
                String incidentDesc, String serviceAddress, int serviceLat, int serviceLon,
                double distanceToService, String targetAddress, int targetLat, int targetLon,
                double distanceToTarget, double routeLength, int actionState,
                boolean targetPicturesRequired, boolean servicePicturesRequired) {
            // Starts at -1 rather than the 0 the empty constructor leaves; setId replaces it.
            this.id = -1;
            this.extId = extId;
            // Stamped with the device clock at construction, so two records built moments apart
            // get nearby but possibly equal values.
            this.created = System.currentTimeMillis();
            this.selectedCarExtId = selectedCarExtId;
            this.operationType = operationType;
            this.clientName = clientName;
            this.phone = phone;
            this.plate = plate;
            this.carDesc = carDesc;
            this.carWeigth = carWeight;
            this.carType = carType;
            this.carState = carState;
            this.carPosition = carPosition;
            this.incidentDesc = incidentDesc;
            this.serviceAddress = serviceAddress;
            this.serviceLat = serviceLat;
            this.serviceLon = serviceLon;
            this.distanceToService = distanceToService;
            this.targetAddress = targetAddress;
            this.targetLat = targetLat;
            this.targetLon = targetLon;
            this.distanceToTarget = distanceToTarget;
            this.routeLength = routeLength;
            this.actionState = actionState;
            this.servicePicturesRequired = servicePicturesRequired;
            this.targetPicturesRequired = targetPicturesRequired;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Boolean getters here use a get prefix, unlike isVipClient below.
         */
        public boolean getTargetPicturesRequired() {
            return targetPicturesRequired;
        }

        public void setTargetPicturesRequired(boolean targetPicturesRequired) {
            this.targetPicturesRequired = targetPicturesRequired;
        }

        public boolean getServicePicturesRequired() {
            return servicePicturesRequired;
        }

        public void setServicePicturesRequired(boolean servicePicturesRequired) {
            this.servicePicturesRequired = servicePicturesRequired;
        }

        public long getExtId() {
            return extId;
        }

        public void setExtId(long extId) {
            this.extId = extId;
        }

        public long getCreated() {
            return created;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        public long getSelectedCarExtId() {
            return selectedCarExtId;
        }

        public void setSelectedCarExtId(long selectedCarExtId) {
            this.selectedCarExtId = selectedCarExtId;
        }

        public int getOperationType() {
            return operationType;
        }

        public void setOperationType(int operationType) {
            this.operationType = operationType;
        }

        public String getClientName() {
            return clientName;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getPlate() {
            return plate;
        }

        public void setPlate(String plate) {
            this.plate = plate;
        }

        public String getCarDesc() {
            return carDesc;
        }

        public void setCarDesc(String carDesc) {
            this.carDesc = carDesc;
        }

        /**
         * Reads the differently spelled carWeigth field.
         */
        public int getCarWeight() {
            return carWeigth;
        }

        public void setCarWeight(int carWeight) {
            this.carWeigth = carWeight;
        }

        public int getCarType() {
            return carType;
        }

        public void setCarType(int carType) {
            this.carType = carType;
        }

        public int getCarState() {
            return carState;
        }

        public void setCarState(int carState) {
            this.carState = carState;
        }

        public int getCarPosition() {
            return carPosition;
        }

        public void setCarPosition(int carPosition) {
            this.carPosition = carPosition;
        }

        public String getIncidentDesc() {
            return incidentDesc;
        }

        public void setIncidentDesc(String incidentDesc) {
            this.incidentDesc = incidentDesc;
        }

        public String getServiceAddress() {
            return serviceAddress;
        }

        public void setServiceAddress(String serviceAddress) {
            this.serviceAddress = serviceAddress;
        }

        public int getServiceLat() {
            return serviceLat;
        }

        public void setServiceLat(int serviceLat) {
            this.serviceLat = serviceLat;
        }

        public int getServiceLon() {
            return serviceLon;
        }

        public void setServiceLon(int serviceLon) {
            this.serviceLon = serviceLon;
        }

        public double getDistanceToService() {
            return distanceToService;
        }

        public void setDistanceToService(double distanceToService) {
            this.distanceToService = distanceToService;
        }

        public String getTargetAddress() {
            return targetAddress;
        }

        public void setTargetAddress(String targetAddress) {
            this.targetAddress = targetAddress;
        }

        public int getTargetLat() {
            return targetLat;
        }

        public void setTargetLat(int targetLat) {
            this.targetLat = targetLat;
        }

        public int getTargetLon() {
            return targetLon;
        }

        public void setTargetLon(int targetLon) {
            this.targetLon = targetLon;
        }

        public double getDistanceToTarget() {
            return distanceToTarget;
        }

        public void setDistanceToTarget(double distanceToTarget) {
            this.distanceToTarget = distanceToTarget;
        }

        public double getRouteLength() {
            return routeLength;
        }

        public void setRouteLength(double routeLength) {
            this.routeLength = routeLength;
        }

        public int getActionState() {
            return actionState;
        }

        public void setActionState(int actionState) {
            this.actionState = actionState;
        }

    
        // details the screens of the other version show
        private String validFrom;
        /**
         * These ten details are private with getters only, and neither constructor touches them.
         * setDetails is therefore the only way to fill them, and until it is called the strings
         * read null and vipClient reads false.
         */
        private String validTo;
        private String firstName;
        private String surname;
        private String productCode;
        private String description;
        private String contractNumber;
        /**
         * Held as a single string; this class does not parse it into a list.
         */
        private String customTextDataList;
        private String ownerName;
        private boolean vipClient;

        public String getValidFrom() {
                return validFrom;
        }

        public String getValidTo() {
                return validTo;
        }

        public String getFirstName() {
                return firstName;
        }

        public String getSurname() {
                return surname;
        }

        public String getProductCode() {
                return productCode;
        }

        public String getDescription() {
                return description;
        }

        public String getContractNumber() {
                return contractNumber;
        }

        public String getCustomTextDataList() {
                return customTextDataList;
        }

        public String getOwnerName() {
                return ownerName;
        }

        public boolean isVipClient() {
                return vipClient;
        }

        /**
         * Overwrites all ten details at once, so passing null for any one clears the value stored
         * before.
         */
        public void setDetails(String validFrom, String validTo, String firstName, String surname, String productCode, String description,
                               String contractNumber, String customTextDataList, String ownerName, boolean vipClient) {
                this.validFrom = validFrom;
                this.validTo = validTo;
                this.firstName = firstName;
                this.surname = surname;
                this.productCode = productCode;
                this.description = description;
                this.contractNumber = contractNumber;
                this.customTextDataList = customTextDataList;
                this.ownerName = ownerName;
                this.vipClient = vipClient;
        }
}

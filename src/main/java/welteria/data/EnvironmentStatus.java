package welteria.data;

// Status of a Jelastic environment, with the code the cloud gives for it.
public enum EnvironmentStatus {
	ENV_STATUS_TYPE_RUNNING(1),
	ENV_STATUS_TYPE_DOWN(2),
	ENV_STATUS_TYPE_LAUNCHING(3),
	ENV_STATUS_TYPE_SLEEP(4),
	ENV_STATUS_TYPE_UNKNOWN(5),
	ENV_STATUS_TYPE_CREATING(6),
	ENV_STATUS_TYPE_CLONING(7),
	ENV_STATUS_TYPE_NOT_EXISTS(8),
	ENV_STATUS_TYPE_EXPORTING(9),
	ENV_STATUS_TYPE_MIGRATING(10),
	ENV_STATUS_TYPE_BROKEN(11),
	ENV_STATUS_TYPE_UPDATING(12),
	ENV_STATUS_TYPE_STOPPING(13),
	ENV_STATUS_TYPE_GOING_TO_SLEEP(14);

	private final int value;

	private EnvironmentStatus(int value) {
		this.value = value;
	}

	/**
	 * Returns the status of a code.
	 * @param value A status code given by the cloud.
	 * @return The status of that code, or ENV_STATUS_TYPE_UNKNOWN when no status has it.
	 */
	public static EnvironmentStatus forValue(int value) {
		for (EnvironmentStatus status : values()) {
			if (status.value == value)
				return status;
		}
		return ENV_STATUS_TYPE_UNKNOWN;
	}
}

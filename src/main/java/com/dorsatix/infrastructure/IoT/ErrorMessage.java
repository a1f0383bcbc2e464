package com.dorsatix.infrastructure.IoT;

/**
 * The errors of the connection to the myUR cloud. The texts of the first two are what the myUR daemon
 * answers instead of a connection string; the others are the messages of the exceptions that carry
 * the error to the listeners, which find the error again by looking for its text in the message.
 */
public enum ErrorMessage {

    /** The pin code entered for pairing is not the one of the robot */
    INCORRECT_PIN_CODE("Incorrect pin code"),
    /** The PolyScope software version of the robot is not supported */
    INCOMPATIBLE_SOFTWARE_VERSION_PS517("Incompatible software version"),
    /** The cloud refused the credentials because the robot's clock or time zone is wrong */
    INCORRECT_TIMEZONE("Incorrect time zone"),
    /** The daemon did not reach the cloud in time */
    NETWORK_TIMEOUT("Network timeout"),
    /** The daemon did not create the remote access tunnel in time */
    CREATE_TUNNEL_TIMEOUT("Create tunnel timeout");

    /**
     * Matching uses this text exactly: getConnectionString compares it by equality against the
     * daemon's reply, and listeners search for it inside exception messages. Editing a text
     * therefore changes both kinds of match.
     */
    private final String message;

    private ErrorMessage(String message) {
        this.message = message;
    }

    /** Returns the text of this error */
    public String getMessage() {
        return message;
    }
}

/*
 * Turns the robot serial number into a registration code: the number is multiplied by a fixed
 * factor, reduced modulo a fixed modulus, written in base 36 and upper-cased.
 */
package com.dorsatix.application.utils;

import java.io.IOException;

public class MathObfuscator
{
    private static final long REGISTRATION_CODE_COPRIME_X = 12359;
    private static final long REGISTRATION_CODE_COPRIME_M = 78364164096L;
    private static final int BASE = 36;

    public static String getObfuscatedRegistrationCode() throws IOException
    {
        long serialNumber = RobotSerialNumber.getSerialNumber();

        long encodedSerialNumber = encodeNumber(serialNumber, REGISTRATION_CODE_COPRIME_X, REGISTRATION_CODE_COPRIME_M);
        String result = Long.toString(encodedSerialNumber, BASE);
        return result.toUpperCase();
    }

    private static long encodeNumber(long number, long coprimeX, long coprimeM)
    {
        // Example: serial 10 gives 10 * 12359 = 123590, which is below the modulus; Long.toString
        // in base 36 writes it as "2nd2", and the caller upper-cases it to "2ND2".
        return (number * coprimeX) % coprimeM;
    }
}

package com.dorsatix.application.utils;

import java.io.IOException;

public class EncodedCodeBuilder
{
    private static String _registrationCode = "";

    public static String createRegistrationCode()
    {
       // An empty cache means not yet computed; a computed code is never empty, since even a
       // missing serial number (0) encodes to "0".
       if (!_registrationCode.equals("")) return _registrationCode;
       try
       {
          _registrationCode = MathObfuscator.getObfuscatedRegistrationCode();
          return _registrationCode;
       }
       catch (IOException e)
       {
           throw new RuntimeException(e);
       }
    }
}

/*
 * Reads the robot serial number from the first line of the ur-serial file under the user's home
 * directory and parses it as a long. Read failures and an empty first line are reported on
 * standard output and become an empty string, which both public methods turn into 0.
 */
package com.dorsatix.application.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class RobotSerialNumber
{
    public static long getSerialNumber() throws IOException
    {
        String serialNumber = getSerialNumberFromRobot();
        // A non-numeric line throws NumberFormatException here rather than returning 0.
        if (!serialNumber.equals(""))
            return Long.parseLong(serialNumber);
        else
            return 0;
    }

    public static long getSerialNumberWithoutYear() throws IOException
    {
        String serialNumber = getSerialNumberFromRobot();
        if (!serialNumber.equals(""))
        {
            // Drops the first four characters before parsing, e.g. "12345678" gives 5678; a
            // non-empty line shorter than four characters throws StringIndexOutOfBoundsException.
            serialNumber = serialNumber.substring(4);
            return Long.parseLong(serialNumber);
        }
        else
        {
            return 0;
        }
    }

    private static String getSerialNumberFromRobot() throws IOException
    {
        String home = System.getProperty("user.home");
        File file = new File(home + "/ur-serial/");

        String serialNumber = "";

        try
        {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;

            // Only the first line is kept, because the loop breaks after one read.
            while ((line = br.readLine()) != null)
            {
                serialNumber = line;
                break;
            }
        }
        catch (Exception e)
        {
            System.out.println("Unable to find ur-serial file or read serial number from it.");
        }

        if (serialNumber.equals(""))
        {
            System.out.println("Empty serial number in robot file.");
        }

        return serialNumber;
    }
}

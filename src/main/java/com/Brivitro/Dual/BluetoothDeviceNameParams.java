/*
 * Holds the fields carried in a Bluetooth device name and builds them from that name with light
 * validation, returning null when the name does not split into three or four parts.
 */
package com.Brivitro.Dual;

public class BluetoothDeviceNameParams
{
    /**
     * Names longer than this are cut to their first 7 characters.
     */
    private static final int kMaxNameLength = 7;
    /**
     * Colors are clamped to the range 0 to 5.
     */
    private static final int kNumberOfColors = 6;
    
    public String name;
    public String udid;
    public int color;
    public int version;

    public BluetoothDeviceNameParams(String name, String udid, int color, int version)
    {
        this.name = name;
        this.udid = udid;
        this.color = color;
        this.version = version;
    }
    
    // Parses a device name of the form "name:udid:color[:version]"
    public static BluetoothDeviceNameParams getBluetoothDeviceNameParams(String btDeviceName)
    {
        if(null != btDeviceName)
        {
            // String.split drops trailing empty parts, so "abc:x:" gives two parts and null; five
            // or more parts also give null.
            String[] split = btDeviceName.split(":");
            int splitSize = split.length;
            if(splitSize == 3 || splitSize == 4)
            {
                int color = 0;
                int version = -1;
                
                String name = split[0];
                if(name.length() > kMaxNameLength)
                {
                    name = name.substring(0, kMaxNameLength);
                }
                
                try
                {
                    // A non-numeric color becomes 0, and values out of range are clamped: "9"
                    // gives 5, "-2" gives 0. For example "Player12345:XYZ:9:2" yields name
                    // "Player1", udid "XYZ", color 5 and version 2.
                    color = Integer.valueOf(split[2]);
                }
                catch(NumberFormatException e)
                {
                    e.printStackTrace();
                    color = 0;
                }
                
                if(color >= kNumberOfColors)
                {
                    color = kNumberOfColors - 1;
                }
                else if(color < 0)
                {
                    color = 0;
                }
                
                // With no fourth part, or one that is not a number, version stays -1; the udid
                // part is taken without any check.
                if(splitSize >= 4)
                {
                    try
                    {
                        version = Integer.valueOf(split[3]);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                        version = -1;
                    }
                }
                
                return new BluetoothDeviceNameParams(name, split[1], color, version);
            }
        }
        
        return null;
    }
}

import SolleNix.Custom.XMLPrefs;

import java.io.File;
import java.util.Arrays;

// Stores a few typed values and a child node in the file given, saves, and reads them back.
// Run after the build: java -cp target/classes example/PrefsExample.java FILE
public class PrefsExample
{
public static void main(String[] args)
{
File file = new File(args[0]);
XMLPrefs prefs = new XMLPrefs(file);
prefs.put("user", "ada");
prefs.putBoolean("sound", true);
prefs.putInt("width", 800);
prefs.putDouble("zoom", 1.5);
prefs.putByteArray("token", new byte[] { 1, 2, 3 });
prefs.node("window").putLong("opened", 1700000000000L);
prefs.save();

XMLPrefs again = new XMLPrefs(file);
System.out.println("user = " + again.get("user", "?"));
System.out.println("sound = " + again.getBoolean("sound", false));
System.out.println("width = " + again.getInt("width", 0));
System.out.println("zoom = " + again.getDouble("zoom", 0));
System.out.println("token = " + Arrays.toString(again.getByteArray("token", null)));
System.out.println("window/opened = " + again.node("window").getLong("opened", 0));
}
}

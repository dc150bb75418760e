/*
 * Tests XMLPrefs on file creation, backup fallback, typed values, key checks, saving, ordering and
 * renaming of entries and child nodes, platform data folders, and import from java.util.prefs.
 * Most tests open a file in their own temporary folder, then reopen it with a second instance to
 * check what actually reached disk. Tests that change system properties or the user Preferences
 * tree restore or remove what they changed.
 */
package SolleNix.Custom;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Surefire runs this in target/ with the user preferences, APPDATA and XDG_CONFIG_HOME under it (see pom.xml).
public class XMLPrefsTest
{
/**
 * The rule creates each test's folder under the working directory, not the system temp area, and
 * deletes it afterwards.
 */
@Rule
public TemporaryFolder dir = new TemporaryFolder(new File(System.getProperty("user.dir")));

/**
 * Parent folders must already exist, since Files.writeString does not create them; the data-path
 * test makes "App" first for this reason.
 */
private File write(String name, String text) throws Exception
{
File f = new File(dir.getRoot(), name);
Files.writeString(f.toPath(), text);
return f;
}

@Test
public void opensNewExistingAndEmptyFilesWithAutobackup() throws Exception
{
// Neither "sub" nor the file exists yet; the constructor is expected to create both.
File file = new File(dir.getRoot(), "sub/app.xml");
XMLPrefs prefs = new XMLPrefs(file);
assertTrue(file.exists());
assertEquals(0, prefs.keys().length);
prefs.put("a", "1");
prefs.save();

// The second argument turns autobackup on, after which the ".xmlbak" copy must match the saved
// file exactly.
assertEquals("1", new XMLPrefs(file, true).get("a", null));
assertEquals(Files.readString(file.toPath()), Files.readString(new File(dir.getRoot(), "sub/app.xmlbak").toPath()));
assertEquals(0, new XMLPrefs(write("empty.xml", "")).keys().length);
}

@Test
public void unparsableOrEmptyFileFallsBackToBackupWithoutOverwritingIt() throws Exception
{
File bak = write("app.xmlbak", "<xmlprefs><data key=\"a\" type=\"string\" value=\"bak\"/></xmlprefs>");
// Unparsable or empty content makes the constructor read app.xmlbak instead.
assertEquals("bak", new XMLPrefs(write("app.xml", "not xml"), true).get("a", null));
assertEquals("bak", new XMLPrefs(write("app.xml", ""), true).get("a", null));
// Reading the backup directly still gives "bak", so the fallbacks did not overwrite it with the
// broken file.
assertEquals("bak", new XMLPrefs(bak).get("a", null));
// Without a backup, an unparsable file opens as an empty tree.
assertEquals(0, new XMLPrefs(write("nobak.xml", "not xml")).keys().length);
}

@Test
public void bareFileNameIsSavedInWorkingFolder()
{
// A name with no folder resolves against the working directory, which outlives the temporary
// folder, so the file is deleted before and after.
File file = new File("bare-prefs.xml");
file.delete();
XMLPrefs prefs = new XMLPrefs(file);
prefs.put("a", "1");
prefs.save();
assertEquals("1", new XMLPrefs(new File("bare-prefs.xml")).get("a", null));
file.delete();
}

@Test
public void storesTypedValuesWithDefaults()
{
File file = new File(dir.getRoot(), "typed.xml");
XMLPrefs prefs = new XMLPrefs(file);
prefs.put("s", "text");
prefs.putBoolean("b", true);
// 0, -1 and 127 cover zero, a negative byte and the largest byte, so a Base64 round trip that lost
// the sign would fail.
prefs.putByteArray("ba", new byte[] { 0, -1, 127 });
prefs.putFloat("f", 1.25f);
prefs.putDouble("d", 2.5);
prefs.putInt("i", -7);
// 1L << 40 is 1099511627776, outside int range, so a value cut to int would read back differently.
prefs.putLong("l", 1L << 40);
prefs.save();

XMLPrefs again = new XMLPrefs(file);
assertEquals("text", again.get("s", null));
assertTrue(again.getBoolean("b", false));
assertArrayEquals(new byte[] { 0, -1, 127 }, again.getByteArray("ba", null));
// A delta of 0 works because 1.25 and 2.5 are exact binary fractions.
assertEquals(1.25f, again.getFloat("f", 0), 0);
assertEquals(2.5, again.getDouble("d", 0), 0);
assertEquals(-7, again.getInt("i", 0));
assertEquals(1L << 40, again.getLong("l", 0));
assertEquals("def", again.get("none", "def"));
assertEquals(3, again.getInt("none", 3));
}

@Test
public void emptyOrNullKeyIsRefused()
{
XMLPrefs prefs = new XMLPrefs(new File(dir.getRoot(), "keys.xml"));
// fail() runs only when no IllegalArgumentException was thrown.
try { prefs.put("", "v"); fail(); } catch (IllegalArgumentException e) { }
try { prefs.putInt(null, 1); fail(); } catch (IllegalArgumentException e) { }
try { prefs.get(null, "v"); fail(); } catch (IllegalArgumentException e) { }
try { prefs.remove(""); fail(); } catch (IllegalArgumentException e) { }
assertEquals(0, prefs.keys().length);
}

@Test
public void savesBySaveAndByAutoSave()
{
File file = new File(dir.getRoot(), "save.xml");
XMLPrefs prefs = new XMLPrefs(file);
prefs.put("a", "1");
// A fresh instance reads the file, so before save the put exists only in memory.
assertNull(new XMLPrefs(file).get("a", null));
prefs.save();
assertEquals("1", new XMLPrefs(file).get("a", null));

prefs.enableAutoSave(true);
// With autosave on, a put on a child writes the file at once, with no save on the root.
prefs.node("child").put("b", "2");
assertEquals("2", new XMLPrefs(file).node("child").get("b", null));
}

@Test
public void removesClearsAndListsKeys()
{
XMLPrefs prefs = new XMLPrefs(new File(dir.getRoot(), "remove.xml"));
prefs.put("a", "1");
prefs.put("b", "2");
prefs.put("c", "3");
prefs.node("child");
// keys lists this node's entries in insertion order, without child names.
assertArrayEquals(new String[] { "a", "b", "c" }, prefs.keys());
assertTrue(prefs.remove("b"));
assertFalse(prefs.remove("b"));
assertArrayEquals(new String[] { "a", "c" }, prefs.keys());
prefs.clear();
assertEquals(0, prefs.keys().length);
// clear removes entries but keeps child nodes.
assertTrue(prefs.nodeExists("child"));
}

@Test
public void lookupDropsEveryLaterDuplicate() throws Exception
{
File file = write("dup.xml", "<xmlprefs><data key=\"a\" type=\"string\" value=\"1\"/><data key=\"a\" type=\"string\" value=\"2\"/>"
+ "<data key=\"a\" type=\"string\" value=\"3\"/><data key=\"b\" type=\"string\" value=\"x\"/></xmlprefs>");
XMLPrefs prefs = new XMLPrefs(file);
// Of the three "a" entries the first wins; the later ones are dropped from keys and from the saved
// file.
assertEquals("1", prefs.get("a", null));
assertArrayEquals(new String[] { "a", "b" }, prefs.keys());
prefs.save();
XMLPrefs again = new XMLPrefs(file);
assertArrayEquals(new String[] { "a", "b" }, again.keys());
assertEquals("1", again.get("a", null));
}

@Test
public void childNodes()
{
File file = new File(dir.getRoot(), "nodes.xml");
XMLPrefs root = new XMLPrefs(file);
XMLPrefs child = root.node("child");
// node returns the same object for a name it already has.
assertSame(child, root.node("child"));
child.node("grand").put("k", "v");
root.node("other");
assertTrue(root.nodeExists("child"));
assertFalse(root.nodeExists("none"));
assertArrayEquals(new String[] { "child", "other" }, root.childrenNames());
assertEquals("child", child.name());
assertSame(root, child.parent());
root.save();
assertEquals("v", new XMLPrefs(file).node("child").node("grand").get("k", null));

root.node("other").removeNode();
assertArrayEquals(new String[] { "child" }, root.childrenNames());
}

@Test
public void reordersEntriesAndChildren()
{
XMLPrefs prefs = new XMLPrefs(new File(dir.getRoot(), "move.xml"));
prefs.put("a", "1");
prefs.put("b", "2");
prefs.put("c", "3");
// The key named first moves in front of the second.
assertTrue(prefs.moveKeyBefore("c", "a"));
assertArrayEquals(new String[] { "c", "a", "b" }, prefs.keys());
// With a missing target the key moves to the end: c, a, b becomes a, b, c.
assertTrue(prefs.moveKeyBefore("c", "none"));
assertArrayEquals(new String[] { "a", "b", "c" }, prefs.keys());
assertFalse(prefs.moveKeyBefore("none", "a"));

prefs.node("x");
prefs.node("y");
assertTrue(prefs.moveChildBefore("y", "x"));
assertArrayEquals(new String[] { "y", "x" }, prefs.childrenNames());
}

@Test
public void renamesEntriesAndChildren()
{
XMLPrefs prefs = new XMLPrefs(new File(dir.getRoot(), "rename.xml"));
prefs.put("old", "1");
// The new name comes first, then the old one.
assertTrue(prefs.renameKey("new", "old"));
assertNull(prefs.get("old", null));
assertEquals("1", prefs.get("new", null));
assertFalse(prefs.renameKey("x", "old"));

XMLPrefs child = prefs.node("kid");
assertTrue(prefs.renameChild("renamed", "kid"));
// The renamed child keeps its identity under the new name.
assertSame(child, prefs.node("renamed"));
assertEquals("renamed", child.name());
assertFalse(prefs.nodeExists("kid"));
}

@Test
public void getDataDirByOperatingSystem()
{
String os = System.getProperty("os.name");
String home = System.getProperty("user.home");
// XDG_CONFIG_HOME is read from the environment that the build sets.
File xdg = new File(System.getenv("XDG_CONFIG_HOME"));
try
{
// Pointing user.home at the temporary folder keeps the Mac path and the Linux fallback inside it.
System.setProperty("user.home", dir.getRoot().getPath());
System.setProperty("os.name", "Windows 10");
assertEquals(new File(System.getenv("APPDATA")), XMLPrefs.getDataDir());
System.setProperty("os.name", "Mac OS X");
assertEquals(new File(dir.getRoot(), "Library/Preferences"), XMLPrefs.getDataDir());
System.setProperty("os.name", "Linux");
xdg.mkdirs();
assertEquals(xdg, XMLPrefs.getDataDir());
xdg.delete();
// After the XDG folder is deleted, the Linux case falls back to user.home itself.
assertEquals(dir.getRoot(), XMLPrefs.getDataDir());
}
finally
{
// System properties are process-wide, so later tests need the real values back.
System.setProperty("os.name", os);
System.setProperty("user.home", home);
}
}

@Test
public void getDataPathLooksInDataDirThenAppFolder() throws Exception
{
new File(dir.getRoot(), "App").mkdir();
File inapp = write("App/p.xml", "");
assertEquals(inapp, XMLPrefs.getDataPath(dir.getRoot(), "App", "p.xml"));
File direct = write("p.xml", "");
// Once p.xml exists directly in the folder, it takes precedence over App/p.xml.
assertEquals(direct, XMLPrefs.getDataPath(dir.getRoot(), "App", "p.xml"));
// When neither file exists, the result is App/p.xml under getDataDir().
assertEquals(new File(XMLPrefs.getDataDir(), "App/p.xml"), XMLPrefs.getDataPath(new File(dir.getRoot(), "none"), "App", "p.xml"));
}

@Test
public void deepImportCopiesTheTreeAndRemovesSource() throws Exception
{
Preferences root = Preferences.userRoot();
// Clears leftovers from an earlier run so the source starts empty.
root.node("xmlprefs-deep").removeNode();
Preferences src = root.node("xmlprefs-deep");
src.put("a", "1");
src.node("child").putInt("n", 5);
XMLPrefs to = new XMLPrefs(new File(dir.getRoot(), "deep.xml"));
// Deep import copies keys and child nodes, then removes the source node.
XMLPrefs.importPrefs(root, "xmlprefs-deep", to, true);
assertEquals("1", to.get("a", null));
assertEquals(5, to.node("child").getInt("n", 0));
assertFalse(root.nodeExists("xmlprefs-deep"));
}

@Test
public void shallowImportClearsSourceWithChildrenAndRemovesLeaf() throws Exception
{
Preferences root = Preferences.userRoot();
root.node("xmlprefs-shallow").removeNode();
Preferences src = root.node("xmlprefs-shallow");
src.put("a", "1");
src.node("child").put("b", "2");
XMLPrefs to = new XMLPrefs(new File(dir.getRoot(), "shallow.xml"));
// Shallow import copies only the node's own keys and clears them; the node stays because it still
// has a child.
XMLPrefs.importPrefs(root, "xmlprefs-shallow", to, false);
assertEquals("1", to.get("a", null));
assertFalse(to.nodeExists("child"));
assertEquals(0, src.keys().length);
assertEquals("2", src.node("child").get("b", null));

XMLPrefs.importPrefs(src, "child", to, false);
assertEquals("2", to.get("b", null));
// A node with no children is removed after a shallow import.
assertFalse(src.nodeExists("child"));
src.removeNode();
}
}

/*
 * Keeps typed key/value preferences in one XML file, as a tree of "xmlprefs" elements whose "data"
 * children carry key, value and type attributes. The public constructor parses the file,
 * optionally copying it to a "bak" sibling, and falls back to that backup or to an empty document.
 * node() builds child views that share the same Document and file and caches them in children.
 * Every mutator edits the DOM in place and, when autosave is on, rewrites the whole file through
 * save(). Static helpers choose a per-OS data directory and move java.util.prefs nodes into an
 * instance, removing or clearing the source.
 */
package SolleNix.Custom;

import SolleNix.Custom.X.XUtils;
import SolleNix.Custom.win.WinUtils;

import com.apple.eio.FileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLPrefs
{
private static final String xmlprefs = "xmlprefs";
private static final String name = "name";
private static final String data = "data";
private static final String key = "key";
private static final String value = "value";
private static final String type = "type";


private static final String string_type = "string";
private static final String bool_type = "boolean";
private static final String bytearray_type = "bytearray";
private static final String float_type = "float";
private static final String double_type = "double";
private static final String int_type = "int";
private static final String long_type = "long";

private File prefsfile;
private Document prefsdoc;
private Element rootnode;
private XMLPrefs parent;
private boolean autosave;
/**
 * Cache of views returned by node(), keyed by child name; renameChild and removeNode keep it in
 * step so repeated node(name) calls return the same object.
 */
Map<String, XMLPrefs> children = new HashMap<String, XMLPrefs>();

public XMLPrefs(File file)
{
this(file, false);
}

/**
 * The backup is written only after the file parsed, so it always holds a readable copy; for
 * "prefs.xml" it is "prefs.xmlbak". Autosave starts false here.
 */
public XMLPrefs(File file, boolean autobackup)
{
prefsfile = file.getAbsoluteFile();
File bakfile = new File(prefsfile.getParentFile(),prefsfile.getName()+"bak");
DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
try
{
// do not resolve external entities when parsing the prefs file
factory.setExpandEntityReferences(false);
try {
factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
} catch (Exception e) { } // feature not supported by this parser

DocumentBuilder db = factory.newDocumentBuilder();

try {
loadPrefs(db,prefsfile);
if (autobackup)
{
InputStream in = null;
OutputStream out = null;

try {
in = new BufferedInputStream(new FileInputStream(prefsfile));
out = new BufferedOutputStream(new FileOutputStream(bakfile));
int c = in.read();
while (c != -1) {
out.write(c);
c = in.read();
}
} catch (Exception e) {
// do nothing
} finally {
// Either stream may still be null if opening failed; the per-call catch absorbs that.
try { in.close(); } catch (Exception e) { } // ignore exceptions
try { out.close(); } catch (Exception e) { } // ignore exceptions
}
}
} catch (Exception e) { // catch load file exceptions
// Load order on failure: the backup file, then a fresh empty document.
if (bakfile.exists()) {
try {
loadPrefs(db,bakfile);
} catch (Exception ee) { // catch load backup file exceptions
makeNew(db);
}
} else {
makeNew(db);
}
}
} // catch new documentbuilder exception
catch (Exception e)
{
// Reached when the parser factory cannot build a DocumentBuilder; the cause is not attached.
throw new RuntimeException("cannot create prefs");
}
}

/**
 * A missing file is created empty. A missing or zero-length file throws, so the caller falls back
 * to the backup, or to a fresh document, and never copies the empty file over the backup.
 */
private void loadPrefs(DocumentBuilder db, File file) throws Exception
{
// The parent directory is created first so createNewFile below can succeed on a first run.
File dir = file.getParentFile();
if (!dir.exists())
dir.mkdirs();

if (!file.exists())
{
try {
file.createNewFile();
} catch (Exception e) { }
}

if (file.exists() && file.length() > 0)
{
prefsdoc = db.parse(file);
rootnode = prefsdoc.getDocumentElement();
if (rootnode == null)
{
rootnode = prefsdoc.createElement(xmlprefs);
prefsdoc.appendChild(rootnode);
}
}
else
{
throw new IOException("empty prefs file");
}
}

private void makeNew(DocumentBuilder db)
{
prefsdoc = db.newDocument();
rootnode = prefsdoc.createElement(xmlprefs);
prefsdoc.appendChild(rootnode);
}

// node constructor
private XMLPrefs(File file, Document prefdoc, XMLPrefs parentnode, String nodename)
{
prefsfile = file;
prefsdoc = prefdoc;
parent = parentnode;
rootnode = parent.getElement(xmlprefs, name, nodename);
autosave = parent.autosave;

if (rootnode == null)
{
rootnode = prefsdoc.createElement(xmlprefs);
parent.rootnode.appendChild(rootnode);
rootnode.setAttribute(name, nodename);
}
}

// accepts parameter of true or false.
// if trying to set autosave true and the preferences file is not writable,
// autosave will be set to false.
public void enableAutoSave(boolean enable)
{
boolean iswritable = false;
try {
// Opening in append mode tests writability without truncating the existing file.
new FileOutputStream(prefsfile,true).close();
iswritable = true;
} catch (IOException e) {
iswritable = false;
}

autosave = iswritable && enable;
}

public void save()
{
OutputStream bos = null;
try 
{
// Each view locks only itself, so parent and child views saving at the same time are serialized on
// the shared Document instead.
synchronized(prefsdoc)
{
if (prefsdoc.getDocumentElement() != null)
{
Transformer t = TransformerFactory.newInstance().newTransformer();
File dir = prefsfile.getParentFile();
if (!dir.exists())
dir.mkdirs();
bos = new FileOutputStream(prefsfile);
t.transform(new DOMSource(prefsdoc), new StreamResult(bos));
bos.close();
}
}
}
catch (Exception e) {
throw new RuntimeException("cannot save prefs", e);
}
finally {
try { bos.close(); } catch (Exception e) { } // ignore exceptions
}
}

public synchronized boolean moveKeyBefore(String movekey, String beforekey)
{
Element move = getElement(data, key, movekey);
Element before = getElement(data, key, beforekey);

if (move != null)
{
// If beforekey is not found, before is null and insertBefore moves the element to the end of this
// node.
rootnode.insertBefore(move,before);
if (autosave) save();
return true;
}
else
{
return false;
}
}

public synchronized boolean moveChildBefore(String movechild, String beforechild)
{
Element move = getElement(xmlprefs, name, movechild);
Element before = getElement(xmlprefs, name, beforechild);

if (move != null)
{
rootnode.insertBefore(move,before);
if (autosave) save();
return true;
}
else
{
return false;
}
}

/**
 * The new name is not checked; if another entry already has newkey, the next lookup of newkey
 * keeps the first one in document order and deletes the other.
 */
public synchronized boolean renameKey(String newkey, String existkey)
{
Element e = getElement(data, key, existkey);
if (e != null)
{
e.setAttribute(key, newkey);
if (autosave) save();
return true;
}
else
{
return false;
}
}

public synchronized boolean renameChild(String newchild, String existchild)
{
Element e = getElement(xmlprefs, name, existchild);
if (e != null)
{
e.setAttribute(name, newchild);
// If no view was ever created for existchild, null is stored under newchild, and node(newchild)
// then builds a fresh view.
XMLPrefs prefchild = children.remove(existchild);
children.put(newchild, prefchild);
if (autosave) save();
return true;
}
else
{
return false;
}
}

// if duplicate nodes exist that have the same attrval,
// only return the first one encountered
// return null if not found
private synchronized Element getElement(String eltype, String attrkey, String attrval)
{
try
{
NodeList nl = rootnode.getChildNodes();
Element e = null;
int i = 0;

while (nl != null && i < nl.getLength())
{
Node n = nl.item(i);
if (n instanceof Element) {

if (((Element)n).getTagName().equals(eltype)) {
Element elt = (Element)n;
if (elt.getAttribute(attrkey).equals(attrval))
{
// Every lookup therefore also deletes later duplicates as a side effect, without triggering a
// save.
if (e == null)
{
e = elt;
}
else // found a duplicate
{
// perform cleanup; the next node slides into index i
rootnode.removeChild(elt);
i--;
}
}
}
}

i++;
}
return e;
}
catch (Exception e)
{
return null;
}
}

/**
 * An existing element is reused, so an overwritten key keeps its position; for example,
 * putInt("n", 5) sets value "5" and type "int". The getters never read the type attribute.
 */
private synchronized void put(String k, String v, String t)
{
if (k == null || k.length() == 0)
{
throw new IllegalArgumentException("key cannot be empty or null");
}

Element e = getElement(data, key, k);
if (e == null)
{
e = prefsdoc.createElement(data);
rootnode.appendChild(e);
}

e.setAttribute(key, k);
e.setAttribute(value, v);
e.setAttribute(type, t);
if (autosave) save();
}

public synchronized void put(String k, String v)
{
put(k, v, string_type);
}

public synchronized void putBoolean(String k, boolean b)
{
put(k, String.valueOf(b), bool_type);
}

public synchronized void putByteArray(String k, byte[] b)
{
// Bytes are stored as Base64 text and decoded by getByteArray.
put(k, SolleNixUtils.byteArrayToBase64(b), bytearray_type);
}

public synchronized void putFloat(String k, float f)
{
put(k, String.valueOf(f), float_type);
}

public synchronized void putDouble(String k, double d)
{
put(k, String.valueOf(d), double_type);
}

public synchronized void putInt(String k, int i)
{
put(k, String.valueOf(i), int_type);
}

public synchronized void putLong(String k, long l)
{
put(k, String.valueOf(l), long_type);
}

public synchronized boolean remove(String k)
{
if (k == null || k.length() == 0)
{
throw new IllegalArgumentException("key cannot be empty or null");
}

Element e = getElement(data, key, k);
if (e != null)
{
rootnode.removeChild(e);
}
else
{
// A missing key returns false without saving.
return false;
}

if (autosave) save();
return true;
}

public synchronized void clear()
{
// Only data elements are removed; child nodes and their contents stay.
NodeList nl = rootnode.getChildNodes();
// walk backwards since removing shifts the live node list
int i = nl.getLength() - 1;

while (i >= 0)
{
Node n = nl.item(i);
if (n instanceof Element) {

if (((Element)n).getTagName().equals(data)) {
rootnode.removeChild(n);
}
}

i--;
}

if (autosave) save();
}

public synchronized String get(String k, String defaultVal)
{
if (k == null || k.length() == 0)
{
throw new IllegalArgumentException("key cannot be empty or null");
}

Element e = getElement(data, key, k);
if (e != null)
{
return e.getAttribute(value);
}
else
{
return defaultVal;
}
}

/**
 * The default is used only when the key is absent; any stored text other than "true", ignoring
 * case, yields false.
 */
public synchronized boolean getBoolean(String k, boolean def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
return Boolean.parseBoolean(s);
}
}

public synchronized byte[] getByteArray(String k, byte[] def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
return SolleNixUtils.base64ToByteArray(s);
}
}

public synchronized double getDouble(String k, double def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
// For the numeric getters, a non-numeric stored value throws NumberFormatException rather than
// returning the default; for example, a value stored by putLong(k, 5000000000L) makes getInt(k, 0)
// throw.
return Double.parseDouble(s);
}
}

public synchronized float getFloat(String k, float def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
return Float.parseFloat(s);
}
}

public synchronized int getInt(String k, int def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
return Integer.parseInt(s);
}
}

public synchronized long getLong(String k, long def)
{
String s = get(k,null);

if (s == null)
{
return def;
}
else
{
return Long.parseLong(s);
}
}

/**
 * Values come back in document order; an element lacking attr contributes an empty string.
 */
private synchronized String[] getNodes(String type, String attr)
{
NodeList nl = rootnode.getChildNodes();
int i = 0;
ArrayList<String> al = new ArrayList<String>();

while (i < nl.getLength())
{
Node n = nl.item(i);
if (n instanceof Element)
{
if (((Element)n).getTagName().equals(type))
{
al.add(((Element)n).getAttribute(attr));
}
}

i++;
}
return al.toArray(new String[al.size()]);
}

public synchronized XMLPrefs parent()
{
return parent;
}

public synchronized String[] childrenNames()
{
return getNodes(xmlprefs, name);
}

public synchronized String name()
{
// For the view made by the public constructor, the root element has no name attribute, so this
// returns an empty string.
return rootnode.getAttribute(name);
}

public synchronized String[] keys()
{
return getNodes(data, key);
}

/**
 * The path is used as a single child name and is not split on separators. A newly created element
 * reaches disk only at the next save.
 */
public synchronized XMLPrefs node(String path)
{
XMLPrefs child = children.get(path);

if (child == null)
{
child = new XMLPrefs(prefsfile, prefsdoc, this, path);
children.put(path,child);
}

return child;
}

public synchronized boolean nodeExists(String path)
{
// Like every lookup, this also deletes duplicate child elements with the same name.
Element e = getElement(xmlprefs,name,path);

if (e == null)
{
return false;
}
else
{
return true;
}
}

/**
 * Detaches this node's element from its parent element and drops the parent's cached view, so a
 * later node(name) call builds a new, empty child.
 */
public synchronized void removeNode()
{
parent.children.remove(name());
rootnode.getParentNode().removeChild(rootnode);
if (autosave) save();
}

public static File getDataDir()
{
// Windows falls through to the generic checks if WinUtils fails. Mac OS X falls back to
// ~/Library/Preferences. Other systems use the XDG config directory when it exists, otherwise the
// home directory.
String os = System.getProperty("os.name").toLowerCase();
String home = System.getProperty("user.home");

if (os.startsWith("windows"))
{
try {
return new File(WinUtils.getUserDataPath());
} catch (Throwable e) { }
}

if (os.startsWith("mac os x"))
{
try {
return new File(FileManager.findFolder(FileManager.kUserDomain,
FileManager.OSTypeToInt("pref")));
} catch (Throwable t) {
return new File(home,"Library/Preferences");
}
}

// for *nix, check $XDG_CONFIG_HOME
try {
File xdg_conf_dir = new File(XUtils.getXDGConfigHome());
if (xdg_conf_dir.exists())
return xdg_conf_dir;
} catch (Throwable e) { }

// return default
return new File(home);
}

/**
 * Search order: datadir/prefsname, then datadir/appname/prefsname, else
 * getDataDir()/appname/prefsname, which is returned even if it does not exist.
 */
public static File getDataPath(File datadir, String appname, String prefsname)
{
if (datadir != null)
{
// check if prefs file is located in xml preferences directory
File prefsfile = new File(datadir,prefsname);
if (prefsfile.exists())
return prefsfile;

prefsfile = new File(datadir,appname+File.separator+prefsname);
if (prefsfile.exists())
return prefsfile;
}

return new File(getDataDir(),appname+File.separator+prefsname);
}

/**
 * Every value is copied as a string through put(k, v), so the type attribute becomes "string"; the
 * typed getters still parse it. When the copy finishes, the source is removed, or its keys are
 * cleared when it has children that were not copied.
 */
private static void copyPreferences(Preferences fromprefs, XMLPrefs toprefs, boolean deep) throws BackingStoreException
{
String keys[] = fromprefs.keys();
for (int i = 0; i < keys.length; i++)
toprefs.put(keys[i],fromprefs.get(keys[i],""));

// copy children nodes recursively if deep
String childrennames[] = fromprefs.childrenNames();
if (deep && childrennames != null)
{
for (int i = 0; i < childrennames.length; i++)
copyPreferences(fromprefs.node(childrennames[i]),toprefs.node(childrennames[i]),deep);
// The source subtree is deleted only after every child has been copied into the target.
fromprefs.removeNode();
}
else
{
if (childrennames == null || childrennames.length == 0)
fromprefs.removeNode();
else
fromprefs.clear();
}
}

/**
 * The node is copied only if it exists; a BackingStoreException ends the copy at that point and is
 * ignored. With autosave on in the target, each copied key triggers a full save.
 */
public static void importPrefs(Preferences prefs, String nodename, XMLPrefs to, boolean deep)
{
try
{
if (prefs.nodeExists(nodename))
copyPreferences(prefs.node(nodename),to,deep);
}
catch (BackingStoreException e) { } // do nothing
}


}

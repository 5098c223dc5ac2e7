/*
 * Downloads a backup's object tree from the API and builds a FolderNode hierarchy, sorting each
 * file entry into image, video, contact, message or calendar lists by its name suffix. A load
 * starts at a root hash: downloadObject fetches the object's bytes, parseNodes decodes them into
 * folder and file nodes, and loadTree recurses into the hashes of complete nodes. loadAsync runs
 * this on an IO thread and reports the root on the main thread, cancelling any earlier load first.
 * The shared instance also holds the chosen device, the snapshot and per-category enabled flags
 * that other screens read back.
 */
package unnamed;

import android.content.Context;

import com.aldedor.android.KeepitApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class BackupTreeLoader {
	
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static BackupTreeLoader instance = null;
	/**
	 * Replaced by a fresh, empty folder on every resetLists; each load fills the root that was
	 * current when it started.
	 */
	private FolderNode rootFolder;
	private Device device;
	private BackupRecord snapshot;
	
	/**
	 * Filled by categorize while parsing and swapped for new empty lists by resetLists, so a
	 * caller holding an old list keeps the old contents.
	 */
	private List images,
			videos,
			contacts,
			messages,
			calendars; 
	
	/**
	 * Only stored and read back here; reset sets them all to false.
	 */
	private boolean imagesEnabled = false,
			videosEnabled = false,
			contactsEnabled = false,
			messagesEnabled = false,
			calendarsEnabled = false;
	
	private AppPreferences settings;
	/**
	 * Disposable of the running loadAsync; disposing it is how cancelLoad stops a load.
	 */
	private Disposable subscription;
	
	public enum ItemCategory {
		IMAGE,
		VIDEO,
		CONTACT,
		MESSAGE,
		CALENDAR
	}
	
	public interface TreeLoadListener {
		void onLoaded(FolderNode root);
	}
	
	private BackupTreeLoader(Context context) {
		settings = AppPreferences.getInstance(context);
		resetLists();
	}
	
	/**
	 * Decodes one object's bytes into nodes and appends them to the given list. After a two-byte
	 * prefix, each node is: a type byte (0x00 folder, otherwise file), a 4-byte big-endian name
	 * length and UTF-8 name, an 8-byte size, a 4-byte hash count with 32 bytes per hash, then
	 * attributes ending in a 0x00 byte. For a file named "a" with no hashes and no attributes, the
	 * node spans offsets 2 to 20 and the next node starts at 21.
	 */
	private void parseNodes(List nodes, byte[] data) {
		int pos = 2, offset, len;
		// Continues while at least two bytes remain from pos, so a single trailing byte is never
		// read as a node.
		while (data.length-1 > pos) {
			UploadItem nodeItem = (data[pos] == 0x00) ? new FolderNode():new ChunkedFileUpload();
			// The pre-increment steps past the type byte before the length is read.
			len = ByteBuffer.wrap(data, ++pos,4).getInt();
			offset = pos+4;
			// Lengths are checked before copying, so a corrupt length throws
			// IndexOutOfBoundsException instead of copyOfRange padding the name with zeros.
			checkLength(data, offset, len, 1);
			String name;
			try {
				byte[] nameBuff = Arrays.copyOfRange(data, offset, offset+len);
				name = new String(nameBuff, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				name = null;
			}
			nodeItem.setName(name);
			// A file is categorized as soon as its name is known; folders never enter the category
			// lists.
			if (nodeItem instanceof ChunkedFileUpload) categorize((ChunkedFileUpload)nodeItem);
			pos = offset+len;
			long size;
			size = ByteBuffer.wrap(data, pos, 8).getLong();
			pos += 8;
			nodeItem.setSize(size);
			int hashCount = ByteBuffer.wrap(data, pos, 4).getInt();
			pos += 4;
			checkLength(data, pos, hashCount, 32);
			List hashes = new ArrayList();
			for(int i=0;i<hashCount;++i) {
				// Each 32-byte hash is stored as its toHex string; loadTree later requests objects
				// by these strings.
				hashes.add(ObjectTreeClient.INSTANCE.toHex(Arrays.copyOfRange(data, pos, pos+32)));
				pos += 32;
			}
			nodeItem.setHashes(hashes);
			List attributes = new ArrayList();
			// Attributes continue until a 0x00 type byte; the pos++ after this loop consumes that
			// byte.
			while (data[pos] != 0x00) {
				Property2 nodeAttribute = new Property2();
				nodeAttribute.setTypeCode(data[pos]);
				len = ByteBuffer.wrap(data, ++pos, 4).getInt();
				offset = pos+4;
				checkLength(data, offset, len, 1);
				try {
					byte[] nameArray = Arrays.copyOfRange(data, offset, offset + len);
					nodeAttribute.setName(new String(nameArray, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pos = offset + len;
				
				// Each value type has its own width: 4 or 8 bytes for the integers, a
				// length-prefixed UTF-8 string, or a counted run of 32-byte hashes. The hash run
				// is skipped without being stored, so a HashSeq attribute carries only its name.
				switch (nodeAttribute.getType()) {
					case uint32_t:
						nodeAttribute.setValue(ByteBuffer.wrap(data, pos, 4).getInt());
						pos += 4;
						break;
					case uint64_t:
						nodeAttribute.setValue(ByteBuffer.wrap(data, pos, 8).getLong());
						pos += 8;
						break;
					case STRING:
						len = ByteBuffer.wrap(data, pos, 4).getInt();
						offset = pos+4;
						checkLength(data, offset, len, 1);
						try {
							byte[] buff = Arrays.copyOfRange(data, offset, offset+len);
							nodeAttribute.setValue(new String(buff, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						pos = offset+len;
						break;
					case HashSeq:
						hashCount = ByteBuffer.wrap(data, pos, 4).getInt(); pos += 4;
						checkLength(data, pos, hashCount, 32);
						for(int i=0;i<hashCount;++i)
							pos += 32;
						break;
				}
				attributes.add(nodeAttribute);
			}
			if (attributes.size() > 0) {
				nodeItem.setAttributes(attributes);
			}
			pos++;
			nodes.add(nodeItem);
		}
	}
	
	/**
	 * Throws unless count units of unitSize bytes fit between offset and the array end. Dividing
	 * the remaining space avoids overflowing count times unitSize: with 100 bytes, offset 90 and
	 * unitSize 32, (100-90)/32 is 0, so a count of 1 fails.
	 */
	private static void checkLength(byte[] data, int offset, int count, int unitSize) {
		if (count < 0 || offset < 0 || offset > data.length || count > (data.length - offset) / unitSize)
			throw new IndexOutOfBoundsException("Malformed node data: length " + count + " at offset " + offset);
	}
	
	/**
	 * Synchronized with resetLists, so the target list cannot be swapped between being chosen and
	 * being added to.
	 */
	private synchronized void categorize(ChunkedFileUpload node) {
		List target;
		RestoreItem item;
		switch(detectCategory(node.getName())) {
			case CALENDAR:
				target = calendars;
				item = new RestoreItem(node, ItemCategory.CALENDAR);
				break;
			case CONTACT:
				target = contacts;
				item = new RestoreItem(node, ItemCategory.CONTACT);
				break;
			case IMAGE:
				target = images;
				item = new RestoreItem(node, ItemCategory.IMAGE);
				break;
			case MESSAGE:
				target = messages;
				item = new RestoreItem(node, ItemCategory.MESSAGE);
				break;
			case VIDEO:
				target = videos;
				item = new RestoreItem(node, ItemCategory.VIDEO);
				break;
			default:
				return;
		}
		// A cancelled load's worker is interrupted before the lists are reset, so it adds nothing
		// to the lists of a newer load.
		if (!Thread.currentThread().isInterrupted()) target.add(item);
	}
	
	/**
	 * Checks the lowercased name's suffix in this order: .vcf is a contact, .messagesxml or .xml a
	 * message, .ics a calendar, then the listed video extensions; anything else, including a name
	 * with no extension, counts as an image.
	 */
	private ItemCategory detectCategory(String name) {
		Pattern p;
		Matcher m;
		p = Pattern.compile("((\\.(?i)vcf)$)");
		m = p.matcher(name.toLowerCase());
		if (m.find())
			return ItemCategory.CONTACT;
		p = Pattern.compile("((\\.(?i)(messagesxml|xml))$)");
		m = p.matcher(name.toLowerCase());
		if (m.find())
			return ItemCategory.MESSAGE;
		p = Pattern.compile("((\\.(?i)ics)$)");
		m = p.matcher(name.toLowerCase());
		if (m.find())
			return ItemCategory.CALENDAR;
		p = Pattern.compile("((\\.(?i)(3gp|mp4|mkv|webm|wmv|avi|mov|m4v))$)");
		m = p.matcher(name.toLowerCase());
		if (m.find())
			return ItemCategory.VIDEO;
		return ItemCategory.IMAGE;
	}
	
	/**
	 * The check is not synchronized, and the preferences come from the context of the first call.
	 */
	public static BackupTreeLoader getInstance(Context context) {
		if (instance == null)
			instance = new BackupTreeLoader(context);
		return instance;
	}
	
	/**
	 * A failed download is only logged and a non-200 response yields null; either way the result
	 * is an empty list and the folder gets no children.
	 */
	private List fetchNodes(String hash) throws InterruptedException {
		List nodes = new ArrayList();
		byte[] objectData = null;
		try {
			objectData = downloadObject(hash);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (objectData != null)
			parseNodes(nodes, objectData);
		return nodes;
	}
	
	/**
	 * GETs /object/<hash> under the configured API URL with the session's Basic authorization
	 * header and reads the whole body into memory in 1 MiB reads. An interrupted read surfaces as
	 * InterruptedIOException and is rethrown as InterruptedException, so a cancelled load unwinds
	 * through loadTree.
	 */
	private byte[] downloadObject(String hash) throws IOException, InterruptedException {
		URL url = new URL(settings.getApiUrl() + "/object/" + hash);
		HttpsURLConnection conn = null;
		InputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("Authorization", KeepitApplication.getInstance().getSessionStore().buildBasicAuthHeader());
			conn.setRequestProperty("Accept", "*/*");
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				input = new BufferedInputStream(conn.getInputStream());
				output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1048576];
				int readBytes;
				while ((readBytes = input.read(buffer, 0, buffer.length)) != -1) {
					output.write(buffer, 0, readBytes);
				}
				output.flush();
				output.close();
				input.close();
				// input and conn are nulled so the finally block skips them; closing the byte
				// array stream a second time has no effect.
				input = null;
				conn.disconnect();
				conn = null;
				return output.toByteArray();
			}
		} catch (InterruptedIOException iie) {
			throw new InterruptedException("Thread has been interrupted or canceled");
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
			if (input != null) input.close();
			if (conn != null) conn.disconnect();
		}
		return null;
	}
	
	/**
	 * Loads depth-first: each complete node is treated as a folder, and the entries of every one of
	 * its hashes are added to it. The interrupt flag is checked before each child.
	 */
	private void loadTree(String hash, FolderNode parent) throws InterruptedException {
		// Children are attached before the loop, so an interrupted load still leaves this level's
		// entries in the tree.
		List nodes = fetchNodes(hash);
		parent.children.addAll(nodes);
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException("Thread has been interrupted or canceled");
			UploadItem node = (UploadItem)iter.next();
			node.setParent(parent);
			if (node.isComplete()) {
				for (Iterator hashIter = node.getHashes().iterator(); hashIter.hasNext();)
					loadTree((String)hashIter.next(), (FolderNode)node);
			}
		}
	}
	
	/**
	 * Stops a running load and forgets the tree and the chosen types.
	 */
	public void reset() {
		// cancelLoad must run before resetLists; categorize depends on that order.
		cancelLoad();
		resetLists();
		imagesEnabled = videosEnabled = contactsEnabled = messagesEnabled = calendarsEnabled = false;
	}
	
	private synchronized void resetLists() {
		rootFolder = new FolderNode();
		images = new ArrayList();
		videos = new ArrayList();
		contacts = new ArrayList();
		messages = new ArrayList();
		calendars = new ArrayList();
	}
	
	/**
	 * Runs on the IO thread. Emitting true is what makes the observer hand the root to the
	 * listener.
	 */
	private void runLoad(String hash, ObservableEmitter emitter) {
		try {
			load(hash);
		} catch (InterruptedException iex) {
			if (!emitter.isDisposed()) emitter.onComplete();
			else iex.printStackTrace();
		}
		emitter.onNext(true);
		emitter.onComplete();
	}
	
	public void setSnapshot(BackupRecord snapshot) {
		this.snapshot = snapshot;
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}
	
	public void setCalendarsEnabled(boolean calendarsEnabled) {
		this.calendarsEnabled = calendarsEnabled;
	}
	
	public void setContactsEnabled(boolean contactsEnabled) {
		this.contactsEnabled = contactsEnabled;
	}
	
	public void setMessagesEnabled(boolean messagesEnabled) {
		this.messagesEnabled = messagesEnabled;
	}
	
	public void setImagesEnabled(boolean imagesEnabled) {
		this.imagesEnabled = imagesEnabled;
	}
	
	public void setVideosEnabled(boolean videosEnabled) {
		this.videosEnabled = videosEnabled;
	}
	
	public void cancelLoad() {
		if (subscription != null && !subscription.isDisposed())
			subscription.dispose();
	}
	
	public BackupRecord getSnapshot() {
		return snapshot;
	}
	
	public List<RestoreItem> getCalendars() {
		return calendars;
	}
	
	public List<RestoreItem> getContacts() {
		return contacts;
	}
	
	public Device getDevice() {
		return device;
	}
	
	public List<RestoreItem> getMessages() {
		return messages;
	}
	
	/**
	 * Synchronous form: blocks the calling thread for the whole tree and fills fresh lists.
	 */
	public void load(String hash) throws InterruptedException {
		resetLists();
		loadTree(hash, rootFolder);
	}
	
	/**
	 * Each call cancels and replaces the previous load. The listener runs on the main thread and
	 * receives the rootFolder field as it is when the result arrives.
	 */
	public void loadAsync(final String hash, final TreeLoadListener listener) {
		cancelLoad();
		resetLists();
		
		Observable.create(emitter -> {
			runLoad(hash, emitter);
		} ).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer() {
			@Override
			public void onSubscribe(Disposable d) {
				// Stored during subscribe, before the work is scheduled, so a cancelLoad right
				// after loadAsync reaches this load.
				subscription = d;
			}
			
			@Override
			public void onNext(Object o) {
				if ((Boolean)o)
					listener.onLoaded(rootFolder);
			}
			
			@Override
			public void onError(Throwable e) {
				
			}
			
			@Override
			public void onComplete() {
				
			}
		});
	}
	
	public List<RestoreItem> getImages() {
		return images;
	}
	
	public List<RestoreItem> getVideos() {
		return videos;
	}
	
	public boolean getCalendarsEnabled() {
		return calendarsEnabled;
	}
	
	public boolean getContactsEnabled() {
		return contactsEnabled;
	}
	
	public boolean getMessagesEnabled() {
		return messagesEnabled;
	}
	
	public boolean getImagesEnabled() {
		return imagesEnabled;
	}
	
	public boolean getVideosEnabled() {
		return videosEnabled;
	}
}

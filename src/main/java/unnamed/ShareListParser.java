/*
 * Parses a shares XML document into a RealmList of Share objects. parse expects the parser on the
 * opening shares tag. parseShares reads each share child with parseShare and skips other elements;
 * parseShare maps the known child tags onto Share fields and skips the rest.
 */
package unnamed;

import io.realm.RealmList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShareListParser extends BaseParser<RealmList<Share>> {
	
	private Share parseShare(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "share");
		Share share = new Share();
		// Stops at this share's closing tag, because readText and skip consume each child element
		// completely.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			switch (parser.getName()) {
				case "guid":
					share.setGuid(readText(parser));
					break;
				case "path":
					String path = readText(parser);
					share.setPath(path);
					// A dname read later overwrites this path-derived title; a dname read earlier
					// takes precedence.
					if(share.getTitle() == null)
						setTitleFromPath(share, path);
					break;
				case "expires":
					// Every T and Z becomes a space, which replaces the ISO form's separator and
					// suffix.
					share.setExpires(readText(parser).replaceAll("T", " ").replaceAll("Z", " "));
					break;
				case "dname":
					share.setTitle(readText(parser));
					break;
				case "created":
					share.setCreated(readText(parser).replaceAll("T", " ").replaceAll("Z", " "));
					break;
				case "password":
					share.setPassword(readText(parser));
					break;
				case "device":
					share.setDeviceId(readText(parser));
					break;
				case "snapshot":
					share.setSnapshotHash(readText(parser));
					break;
				default:
					skip(parser);
					break;
			}
		}
		return share;
	}
	private RealmList parseShares(XmlPullParser parser) throws IOException, XmlPullParserException {
		RealmList shares = new RealmList();
		parser.require(XmlPullParser.START_TAG, ns, "shares");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch(name) {
				case "share":
					shares.add(parseShare(parser));
					break;
				default:
					skip(parser);
			}
		}
		return shares;
	}
	private void setTitleFromPath(Share share, String path) {
		// Takes the text after the last slash. For a path ending in a slash that is empty, so the
		// last segment from split is used instead: "docs/photos/" gives "photos", while "docs/"
		// splits into one part and keeps the empty name.
		String name = path.substring(path.lastIndexOf("/") + 1);
		if(name.equals("")) {
			String[] parts = path.split("/");
			if (parts.length > 1)
				name = parts[parts.length - 1];
		}
		share.setTitle(NameMasker.mask(name));
	}
	@Override
	RealmList parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		return  parseShares(parser);
	}
}

/*
 * Parses a devices XML document into a RealmList of Device objects. parse starts at the <devices>
 * start tag, and parseDevices dispatches each child element by tag name to a reader for that kind.
 * Each reader collects guid and name (cloud and pc also read type, stored as the subtype), skips
 * other children and sets the ServiceType. resolveIconName then maps the type and subtype to a
 * DeviceIconType name; system devices are the exception and get no icon. Cloud entries whose type
 * is not an AccountProvider key are dropped, and so are unknown elements.
 */
package unnamed;

import io.realm.RealmList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DriveListParser extends BaseParser<RealmList<Device>> {

    /**
     * Subtype matching here ignores case. A CLOUD subtype that is not listed falls back to pc;
     * this includes the ANDROID key, which parseCloud accepts because it is an AccountProvider
     * key. A PC with a missing or unlisted subtype, and any other type, also falls back to pc. The
     * result is the enum constant's name, for example o365auth for the O365 key.
     */
    private String resolveIconName(ServiceType type, String subType) {
        DeviceIconType iconType;
        if (type == ServiceType.DRIVE) {
            iconType = DeviceIconType.drive;
        } else if (type == ServiceType.REMOTEDRIVE) {
            iconType = DeviceIconType.remotedrive;
        } else if (type == ServiceType.CLOUD) {
            // When called from parseCloud, subType is not null here, because parseCloud only gets
            // this far once the subtype equals an AccountProvider key.
            if (subType.equalsIgnoreCase(AccountProvider.SKYDRIVE.getKey())) {
                iconType = DeviceIconType.skydrive;
            } else if (subType.equalsIgnoreCase(AccountProvider.O365.getKey())) {
                iconType = DeviceIconType.o365auth;
            } else if (subType.equalsIgnoreCase(AccountProvider.O365ADMIN.getKey())) {
                iconType = DeviceIconType.o365admin;
            } else if (subType.equalsIgnoreCase(AccountProvider.O365BUSINESS.getKey())) {
                iconType = DeviceIconType.o365business;
            } else if (subType.equalsIgnoreCase(AccountProvider.O365HOME.getKey())) {
                iconType = DeviceIconType.o365home;
            } else if (subType.equalsIgnoreCase(AccountProvider.O365NG.getKey())) {
                iconType = DeviceIconType.o365ng;
            } else if (subType.equalsIgnoreCase(AccountProvider.GSUITE.getKey())) {
                iconType = DeviceIconType.gsuite;
            } else if (subType.equalsIgnoreCase(AccountProvider.SFORCE.getKey())) {
                iconType = DeviceIconType.salesforce;
            } else if (subType.equalsIgnoreCase(AccountProvider.EXCHANGE.getKey())) {
                iconType = DeviceIconType.exchange;
            } else if (subType.equalsIgnoreCase(AccountProvider.IMAP.getKey())) {
                iconType = DeviceIconType.imap;
            } else if (subType.equalsIgnoreCase(AccountProvider.GMAIL.getKey())) {
                iconType = DeviceIconType.gmail;
            } else if (subType.equalsIgnoreCase(AccountProvider.FTP.getKey())) {
                iconType = DeviceIconType.ftp;
            } else if (subType.equalsIgnoreCase(AccountProvider.GDRIVE.getKey())) {
                iconType = DeviceIconType.gdrive;
            } else if (subType.equalsIgnoreCase(AccountProvider.DYNAMICS365.getKey())) {
                iconType = DeviceIconType.dynamics;
            } else {
                iconType = DeviceIconType.pc;
            }
        } else if (type == ServiceType.PC && subType != null) {
            if (subType.equalsIgnoreCase(AccountProvider.ANDROID.getKey())) {
                iconType = DeviceIconType.android1;
            } else if (subType.equalsIgnoreCase(AccountProvider.IOS.getKey())) {
                iconType = DeviceIconType.iphone1;
            } else if (subType.equalsIgnoreCase(AccountProvider.WINDOWS.getKey())) {
                iconType = DeviceIconType.win3;
            } else if (subType.equalsIgnoreCase(AccountProvider.OSX.getKey())) {
                iconType = DeviceIconType.mac1;
            } else {
                iconType = DeviceIconType.pc;
            }
        } else {
            iconType = DeviceIconType.pc;
        }
        return iconType.name();
    }

    private Device parseCloud(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser sits on a <cloud> start tag in
        // namespace, so callers must enter with that tag current.
        parser.require(XmlPullParser.START_TAG, namespace, "cloud");

        Device device = new Device();
        // Each pass advances one event, and text and whitespace are skipped. For the loop to stop
        // at </cloud> and not at a child's end tag, readText and skip must consume each child
        // through its own end tag. A repeated child overwrites the earlier value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            switch (name) {
                case "guid":
                    device.setGuid(readText(parser));
                    break;
                case "name":
                    device.setName(readText(parser));
                    break;
                case "type":
                    device.setSubType(readText(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // Only cloud types known to the app are accepted
        boolean isAllowedType = false;
        // This check uses case-sensitive equals, while resolveIconName compares ignoring case. A
        // null subtype matches no key and is rejected.
        for (AccountProvider cloudType : AccountProvider.values()) {

            if (cloudType.getKey().equals(device.getSubType())) {
                isAllowedType = true;
                break;
            }
        }

        // Returning null tells parseDevices to drop the element. The parser already sits on
        // </cloud>, so parsing goes on with the next sibling.
        if (!isAllowedType) {
            return null;
        }
        device.setType(ServiceType.CLOUD);
        device.setIcon(resolveIconName(ServiceType.CLOUD, device.getSubType()));

        return device;
    }

    private RealmList<Device> parseDevices(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Returns an empty list when <devices> has no recognised children.
        RealmList<Device> devices = new RealmList<Device>();
        parser.require(XmlPullParser.START_TAG, namespace, "devices");

        // Each reader returns with the parser on its child's end tag, so the next call to next
        // moves to the following sibling, and the loop ends at </devices>.
        while (parser.next() != XmlPullParser.END_TAG) {
            Device device;

            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String serviceType = parser.getName();
            switch (serviceType) {
                case "system":
                    device = parseSystem(parser);
                    break;
                case "drive":
                    device = parseDrive(parser);
                    break;
                case "remotedrive":
                    device = parseRemoteDrive(parser);
                    break;
                case "pc":
                    device = parsePc(parser);
                    break;
                case "cloud":
                    device = parseCloud(parser);
                    // continue skips devices.add, so null never enters the list.
                    if (device == null) continue;
                    break;
                // Unknown elements are skipped whole and not added; continue is required because
                // device is unassigned on this path.
                default:
                    skip(parser);
                    continue;
            }
            devices.add(device);
        }
        return devices;
    }

    private Device parseDrive(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "drive");

        Device device = new Device();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            switch (name) {
                case "guid":
                    device.setGuid(readText(parser));
                    break;
                case "name":
                    device.setName(readText(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        device.setType(ServiceType.DRIVE);
        // A drive never sets a subtype, so null is passed; resolveIconName does not read it for
        // DRIVE.
        device.setIcon(resolveIconName(ServiceType.DRIVE, device.getSubType()));
        return device;
    }

    /**
     * The pc type child is kept as the subtype, which resolveIconName maps to android1, iphone1,
     * win3 or mac1, and otherwise to pc.
     */
    private Device parsePc(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "pc");

        Device device = new Device();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            switch (name) {
                case "guid":
                    device.setGuid(readText(parser));
                    break;
                case "name":
                    device.setName(readText(parser));
                    break;
                case "type":
                    device.setSubType(readText(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        device.setType(ServiceType.PC);
        device.setIcon(resolveIconName(ServiceType.PC, device.getSubType()));
        return device;
    }

    /**
     * As in parseDrive, the subtype is never read from XML, and resolveIconName ignores it for
     * REMOTEDRIVE, so the icon is always remotedrive.
     */
    private Device parseRemoteDrive(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "remotedrive");

        Device device = new Device();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            switch (name) {
                case "guid":
                    device.setGuid(readText(parser));
                    break;
                case "name":
                    device.setName(readText(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        device.setType(ServiceType.REMOTEDRIVE);
        device.setIcon(resolveIconName(ServiceType.REMOTEDRIVE, device.getSubType()));
        return device;
    }

    /**
     * Reads only guid and name; unlike the other readers, it sets no icon.
     */
    private Device parseSystem(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "system");

        Device device = new Device();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            switch (name) {
                case "guid":
                    device.setGuid(readText(parser));
                    break;
                case "name":
                    device.setName(readText(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        device.setType(ServiceType.SYSTEM);
        return device;
    }

    /**
     * The parser must already be on the <devices> start tag, because parseDevices requires it.
     */
    @Override
    RealmList<Device> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseDevices(parser);
    }
}

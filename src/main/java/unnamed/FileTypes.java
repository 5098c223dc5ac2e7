package unnamed;

import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.aldedor.android.R;

import org.apache.commons.io.FilenameUtils;

public abstract class FileTypes {

  /**
   * Returns a mipmap resource id. res stays 0 until a switch case matches, and the 0 check below
   * then hands off to the fallback chain, whose every branch assigns an icon.
   */
  public static int getFileIconRes(@NonNull MailItem mailItem) {

    int res = 0;
    // For a name with no dot this is an empty string, which matches none of the extension lists
    // below.
    String extension = FilenameUtils.getExtension(mailItem.getName());
    String mimeType;

    // A missing or wildcard type carries no information, so the type is guessed from the extension
    // instead; that guess is never null and falls back to the wildcard.
    if (mailItem.getMimeType() == null || mailItem.getMimeType().equalsIgnoreCase("*/*")) {
      mimeType = getMimeTypeForExtension(extension);
    } else {
      mimeType = mailItem.getMimeType();
    }

    // Exact matches come first, so image/svg+xml and image/vnd.adobe.photoshop get the document
    // icon rather than the generic image icon chosen by prefix below.
    switch (mimeType) {
      case "application/msword":
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
      case "application/vnd.ms-word.document.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
      case "application/vnd.ms-word.template.macroEnabled.12":
        res = R.mipmap.ic_word;
        break;

      case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
      case "application/vnd.ms-excel":
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
      case "application/vnd.ms-excel.sheet.macroEnabled.12":
      case "application/vnd.ms-excel.template.macroEnabled.12":
      case "application/vnd.ms-excel.sheet.binary.macroEnabled.12":
      case "application/vnd.ms-excel.addin.macroEnabled.12":
        res = R.mipmap.ic_excel;
        break;

      case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
      case "application/vnd.ms-powerpoint.presentation.macroEnabled.12":
      case "application/vnd.ms-powerpoint":
      case "application/vnd.openxmlformats-officedocument.presentationml.template":
      case "application/vnd.ms-powerpoint.template.macroEnabled.12":
      case "application/vnd.ms-powerpoint.addin.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":
      case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12":
        res = R.mipmap.ic_pp;
        break;

      case "application/pdf":
      case "application/epub+zip":
      case "image/vnd.adobe.photoshop":
      case "image/cgm":
      case "image/svg+xml":
      case "application/vnd.ms-xpsdocument":
        res = R.mipmap.ic_adobe;
        break;

      case "application/vnd.ms-access":
        res = R.mipmap.ic_access;
    }
    if (res == 0) {
      if (mimeType.startsWith("image/")) {
        res = R.mipmap.ic_image;
      } else if (mimeType.startsWith("video/")) {
        res = R.mipmap.ic_video;
      } else if (mimeType.startsWith("audio/")) {
        res = R.mipmap.ic_music;
      } else if (mimeType.startsWith("message/")) {
        res = R.mipmap.ic_mail;
      } else if (extension.equalsIgnoreCase("z") || extension.equalsIgnoreCase("7z")
        || extension.equalsIgnoreCase("apk") || extension.equalsIgnoreCase("dmg")
        || extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("zip")
        || extension.equalsIgnoreCase("zipx")) {
        res = R.mipmap.ic_archive;
      } else if (extension.equalsIgnoreCase("odt") || extension.equalsIgnoreCase("ott")
        || extension.equalsIgnoreCase("odm") || extension.equalsIgnoreCase("html")
        || extension.equalsIgnoreCase("oth") || extension.equalsIgnoreCase("ods")
        || extension.equalsIgnoreCase("ots") || extension.equalsIgnoreCase("odg")
        || extension.equalsIgnoreCase("otg") || extension.equalsIgnoreCase("odp")
        || extension.equalsIgnoreCase("otp") || extension.equalsIgnoreCase("odf")
        || extension.equalsIgnoreCase("odb") || extension.equalsIgnoreCase("oxt")) {
        res = R.mipmap.ic_office;
      } else if (extension.equalsIgnoreCase("dll")) {
        res = R.mipmap.ic_dll;
      } else if (mimeType.startsWith("text/")) {
        res = R.mipmap.ic_text;
      } else {
        // Any type not matched above ends here, for example the wildcard together with an
        // extension that is in none of the lists.
        res = R.mipmap.ic_unknown;
      }
    }
    return res;
  }

  /**
   * Exact type strings are matched case-sensitively, and anything unlisted that does not start
   * with image/ or video/ stays UNKNOWN. Example: audio/mpeg gives MEDIA, but audio/wav gives
   * UNKNOWN because only four audio-like types are listed. text/plain and message/rfc822 count as
   * DOC.
   */
  @NonNull
  public static FileType getDocumentCategory(@NonNull String mimeType) {

    FileType result = FileType.UNKNOWN;

    switch (mimeType) {
      case "image/x-photoshop":
      case "image/vnd.adobe.photoshop":
        result = FileType.ADB;
        break;
      case "application/msword":
      case "application/vnd.ms-word.template.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
      case "application/vnd.oasis.opendocument.text":
      case "application/vnd.oasis.opendocument.text-template":
      case "text/plain":
      case "text/html":
      case "message/rfc822":
      case "text/xml":
      case "text/rtf":
        result = FileType.DOC;
        break;
      case "application/pdf":
      case "application/epub+zip":
      case "image/cgm":
      case "image/svg+xml":
      case "application/vnd.ms-xpsdocument":
        result = FileType.PDOC;
        break;
      case "application/vnd.ms-excel":
      case "application/vnd.ms-excel.template.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
      case "application/vnd.ms-excel.sheet.binary.macroEnabled.12":
      case "application/vnd.ms-excel.sheet.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
        result = FileType.CELL;
        break;
      case "application/vnd.ms-powerpoint":
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
      case "application/vnd.openxmlformats-officedocument.presentationml.template":
      case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12":
      case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":
      case "application/vnd.ms-powerpoint.presentation.macroEnabled.12":
      case "application/vnd.oasis.opendocument.presentation":
        result = FileType.SLIDE;
        break;
      case "audio/flac":
      case "application/ogg":
      case "audio/x-ms-wma":
      case "audio/mpeg":
        result = FileType.MEDIA;
        break;
      default:
        // result is already UNKNOWN here; this branch only keeps the wildcard away from the prefix
        // tests.
        if ("*/*".equals(mimeType)) {
          result = FileType.UNKNOWN;
        } else if (mimeType.startsWith("image/")) {
          result = FileType.IMG;
        } else if (mimeType.startsWith("video/")) {
          result = FileType.VID;
        }
    }
    return result;
  }

  /**
   * First try {@link MimeTypeMap#getMimeTypeFromExtension(String)}.
   * If that fails, look the extension up in a table of known types, else return "*&#47;*".
   */
  @NonNull
  public static String getMimeTypeForExtension(@NonNull String extension) {

    // The platform lookup gets a lowercased extension, so it ignores case, and any non-null answer
    // from it wins over the table below.
    String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    if (result != null)
      return result;

    // The table switches on the extension exactly as passed, so only lowercase spellings match it;
    // an uppercase extension the platform map does not know falls through to the wildcard.
    switch (extension) {
      case "html":
        result = "text/html";
        break;
      case "csv":
        result = "text/comma-separated-values";
        break;
      case "odp":
        result = "application/vnd.oasis.opendocument.presentation";
        break;
      case "ods":
        result = "application/vnd.oasis.opendocument.spreadsheet";
        break;
      case "odt":
        result = "application/vnd.oasis.opendocument.text";
        break;
      case "ott":
        result = "application/vnd.oasis.opendocument.text-template";
        break;
      case "xml":
        result = "text/xml";
        break;
      case "xps":
        result = "application/vnd.ms-xpsdocument";
        break;
      case "txt":
        result = "text/plain";
        break;
      case "pdf":
        result = "application/pdf";
        break;
      case "cgm":
        result = "image/cgm";
        break;
      case "doc":
      case "dot":
        result = "application/msword";
        break;
      case "docx":
        result = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        break;
      case "dotx":
        result = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        break;
      case "dotm":
        result = "application/vnd.ms-word.template.macroEnabled.12";
        break;
      case "xls":
        result = "application/vnd.ms-excel";
        break;
      case "xlsb":
        result = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
        break;
      case "xlsm":
        result = "application/vnd.ms-excel.sheet.macroEnabled.12";
        break;
      case "xltm":
        result = "application/vnd.ms-excel.template.macroEnabled.12";
        break;
      case "xltx":
        result = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
        break;
      case "xlsx":
        result = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        break;
      case "pptx":
        result = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        break;
      case "pptm":
      case "potm":
        result = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
        break;
      case "ppsx":
        result = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        break;
      case "ppsm":
        result = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
        break;
      case "potx":
        result = "application/vnd.openxmlformats-officedocument.presentationml.template";
        break;
      case "pps":
      case "ppt":
        result = "application/vnd.ms-powerpoint";
        break;
      case "mhtml":
        result = "message/rfc822";
        break;
      case "rtf":
        result = "text/rtf";
        break;
      case "epub":
        result = "application/epub+zip";
        break;
      case "svg":
        result = "image/svg+xml";
        break;
      // The wildcard keeps the result non-null, as the @NonNull contract requires; both other
      // methods read it as an unknown type.
      default:
        result = "*/*";
    }
    return result;
  }
}

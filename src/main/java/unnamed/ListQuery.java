/*
 * Holds the parameters of one list request and turns them into a URL query string. buildQuery
 * appends each set parameter as name=value& in a fixed order: device, snaptime, searchTerms,
 * pathRoot, sortTerms, filters and medium, fullHistory, and finally startIndex and count, which
 * are always present. Null fields and a false fullHistory are left out. String values other than
 * device are URL-encoded as UTF-8, and list values are joined with an encoded comma.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ListQuery {
    public String searchTerms;

    public String snapTime;
    /**
     * The hash of the backup at snapTime that the caller shows; cached hits are stored under it.
     */
    public String snapshotHash;
    public int startIndex = 0;
    /**
     * Static, so a change applies to every ListQuery; it is sent as count.
     */
    public static int pageSize = 50;
    public FilterManager filters;
    public SortSettings sortOrder;
    public String device;
    public String pathRoot;
    public boolean skipFolderSort;
    public boolean fullHistory;

    // Returns null when a single filter is selected and no medium restriction is sent
    private List<ItemType> mediaTypes() {
        int selectedSize = filters.getSelectedFilters().size();
        // Null only when exactly one filter is selected and get(0) is not null. With no filter
        // selected the list is empty, not null, so buildQuery still writes filters and an empty
        // medium=.
        if (selectedSize == 1 && filters.getSelectedFilters().get(0) != null) {
            return null;
        }

        List<ItemType> types = new ArrayList<>();
        for (int i = 0; i < filters.getSelectedFilters().size(); i++) {
            int currentKey = filters.getSelectedFilters().keyAt(i);
            // Keys 1 to 5 map to image, audio, video, message and document; any other key adds
            // nothing.
            switch (currentKey) {
                case 1:
                    types.add(ItemType.IMAGE);
                    break;
                case 5:
                    types.add(ItemType.DOCUMENT);
                    break;
                case 2:
                    types.add(ItemType.AUDIO);
                    break;
                case 4:
                    types.add(ItemType.MESSAGE);
                    break;
                case 3:
                    types.add(ItemType.VIDEO);
                    break;
            }
        }

        return types;
    }

    private List<SortField> sortFields() {
        List<SortField> fields = new ArrayList<>();
        if (!skipFolderSort) {
            fields.add(SortField.IS_FOLDER);
        }

        // Field 0 sorts by updated then title, and field 2 by size then title. Field 1 and any
        // other value sort by title then updated. IS_FOLDER leads unless skipFolderSort is set.
        switch (sortOrder.getSortField()) {
            case 0:
                fields.add(SortField.UPDATED);
                fields.add(SortField.TITLE);
                break;
            case 2:
                fields.add(SortField.SIZE);
                fields.add(SortField.TITLE);
                break;
            case 1:
            default:
                fields.add(SortField.TITLE);
                fields.add(SortField.UPDATED);
                break;
        }
        return fields;
    }

    /**
     * UTF-8 is a standard charset that every Java platform supports, so the declared exception is
     * not expected in practice.
     */
    public String buildQuery() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();

        if (device != null) {
            query.append("device=").append(device).append("&");
        }
        if (snapTime != null) {
            query.append("snaptime=").append(URLEncoder.encode(snapTime,"UTF-8") ).append("&");
        }
        if (searchTerms != null) {
            query.append("searchTerms=").append(URLEncoder.encode(searchTerms,"UTF-8")).append("&");
        }
        if (pathRoot != null) {
            query.append("pathRoot=").append(URLEncoder.encode(pathRoot, "UTF-8")).append("&");
        }

        // Example with skipFolderSort true, field 2 and reversed: sortTerms=-meta%3Asize%2Ctitle&,
        // since URLEncoder turns ':' into %3A and ',' into %2C.
        if (sortOrder != null) {
            query.append("sortTerms=");
            List<SortField> fields = sortFields();

            // Only the main field gets the "-" prefix: position 1 when the folder flag leads,
            // otherwise position 0. For example, field 0 reversed gives
            // sortTerms=isfolder%2C-updated%2Ctitle.
            for (int i = 0; i < fields.size(); ++i) {
                if (sortOrder.isReversed() && i == (skipFolderSort ? 0 : 1) && !fields.get(i).equals(
                        SortField.IS_FOLDER) && !fields.get(i).equals(SortField.ERROR)) {
                    query.append("-");
                }
                query.append(URLEncoder.encode(fields.get(i).apiName, "UTF-8"));

                if (i != fields.size() -1) {
                    query.append(URLEncoder.encode(",", "UTF-8"));
                }
            }
            query.append("&");
        }

        if (filters != null) {
            List<ItemType> types = mediaTypes();
            // filters=folder%2C-deleted is sent whenever a media list is sent, even an empty one.
            if (types != null) {
                query.append("filters=").append(URLEncoder.encode(
                        "folder,-deleted", "UTF-8")).append("&");
                query.append("medium=");
                for (int i = 0; i < types.size(); ++i) {
                    query.append(URLEncoder.encode(types.get(i).value, "UTF-8"));
                    if (i != types.size() -1) {
                        query.append(URLEncoder.encode(",", "UTF-8"));
                    }
                }
                query.append("&");
            }
        }
        if (fullHistory) {
            query.append("fullHistory=1").append("&");
        }
        // These two always close the query, so it never ends with '&'. With every optional field
        // unset, the query is just startIndex=0&count=50.
        query.append("startIndex=").append(startIndex).append("&");
        query.append("count=").append(pageSize);

        return query.toString();
    }
}

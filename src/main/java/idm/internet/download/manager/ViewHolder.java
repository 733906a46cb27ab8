/*
 * Caches the views of one limit row so the adapter avoids repeated lookups.
 */
package idm.internet.download.manager;

import android.widget.LinearLayout;

class ViewHolder {
    MyTextView serial, domain, limit, downloadLink, refererLink;
    LinearLayout moreLayout;
}

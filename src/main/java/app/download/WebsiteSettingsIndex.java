/*
 * Finds the website settings entry that applies to a hostname. add stores each id under the hash
 * of its title, either in the host maps or, when wildcards are enabled and the title ends in ".*",
 * in the wildcard maps. Enabled entries also go into the matching flag map, which is used only for
 * subdomain matching. find tries these in turn: the exact host, then its parent domains, then the
 * wildcard key, then the wildcard key's parents.
 */
package app.download;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebsiteSettingsIndex {
	public final Map<Long, WebsiteSettingsInfo> infosById = new HashMap<>();
	public final Map<Integer, Long> hostIds = new HashMap<>();
	public final Map<Integer, Long> hostFlagIds = new HashMap<>();
	public final Map<Integer, Long> wildcardIds = new HashMap<>();
	public final Map<Integer, Long> wildcardFlagIds = new HashMap<>();
	public final boolean wildcardEnabled;

	public WebsiteSettingsIndex(boolean wildcardEnabled) {
		this.wildcardEnabled = wildcardEnabled;
	}

	public void add(WebsiteSettingsInfo info) {
		if (info == null) return;
		// Re-adding an id first drops its old keys, so a changed title leaves no stale entries. An
		// entry with an empty title is then left out.
		if (infosById.containsKey(info.getId())) remove(info);

		if (TextUtils.isEmpty(info.getTitle())) return;

		if (wildcardEnabled && info.getTitle().endsWith(".*")) {
			// The ".*" is dropped from the key, so "example.*" is stored under the hash of
			// "example".
			final int hash = info.getTitle().substring(0, info.getTitle().length() - 2).hashCode();
			wildcardIds.put(hash, info.getId());
			if (info.isEnabled()) {
				wildcardFlagIds.put(hash, info.getId());
			}
		} else {
			final int hash = info.getTitle().hashCode();
			hostIds.put(hash, info.getId());
			if (info.isEnabled()) {
				hostFlagIds.put(hash, info.getId());
			}
		}
		infosById.put(info.getId(), info);
	}

	public void remove(WebsiteSettingsInfo info) {
		if (info == null) return;

		try {
			infosById.remove(info.getId());

			// Each map is scanned by value because its keys are title hashes, not ids.
			final Iterator<Map.Entry<Integer, Long>> hostIt = hostIds.entrySet().iterator();
			while (hostIt.hasNext()) {
				if (hostIt.next().getValue() == info.getId()) {
					hostIt.remove();
				}
			}

			final Iterator<Map.Entry<Integer, Long>> hostFlagIt = hostFlagIds.entrySet().iterator();
			while (hostFlagIt.hasNext()) {
				if (hostFlagIt.next().getValue() == info.getId()) {
					hostFlagIt.remove();
				}
			}

			final Iterator<Map.Entry<Integer, Long>> wildcardIt = wildcardIds.entrySet().iterator();
			while (wildcardIt.hasNext()) {
				if (wildcardIt.next().getValue() == info.getId()) {
					wildcardIt.remove();
				}
			}

			final Iterator<Map.Entry<Integer, Long>> wildcardFlagIt = wildcardFlagIds.entrySet().iterator();
			while (wildcardFlagIt.hasNext()) {
				if (wildcardFlagIt.next().getValue() == info.getId()) {
					wildcardFlagIt.remove();
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public void addAll(Collection<WebsiteSettingsInfo> infos) {
		// The whole index is replaced, and a null collection leaves it empty.
		clear();
		if (infos == null) return;
		for (WebsiteSettingsInfo info : infos) {
			add(info);
		}
	}

	/**
	 * hostname must be non-null, because its hashCode is taken at once.
	 */
	public WebsiteSettingsInfo find(String hostname, boolean isSubdomainsIncluded) {
		Long websiteId;

		// Exact match
		if ((websiteId = hostIds.get(hostname.hashCode())) != null) {
			return infosById.get(websiteId);
		}

		// With "Include subdomains" flag
		if (isSubdomainsIncluded && (hostFlagIds.size() > 0)) {
			// Each pass strips one leading label and checks only entries enabled for subdomains.
			// For example, "a.b.example.com" tries "b.example.com", then "example.com", then
			// "com".
			int index = hostname.indexOf('.');
			String host = hostname;
			while (index != -1) {
				host = host.substring(index + 1);
				// At the first host that DownloadUtils.isValidHost rejects, the search goes on to
				// wildcards if any wildcard entries exist; otherwise it returns null.
				if (!DownloadUtils.isValidHost(host)) {
					if (wildcardEnabled && ((wildcardIds.size() > 0) || (wildcardFlagIds.size() > 0))) {
						break;
					} else {
						return null;
					}
				}
				if ((websiteId = hostFlagIds.get(host.hashCode())) != null) {
					return infosById.get(websiteId);
				}
				index = host.indexOf('.');
			}
		}

		// Wildcard
		if (wildcardEnabled) {
			String host = DownloadUtils.removeTopLevelDomain(hostname);

			if ((websiteId = wildcardIds.get(host.hashCode())) != null) {
				return infosById.get(websiteId);
			}

			// Wildcard with "Include subdomains" flag
			if (isSubdomainsIncluded && (wildcardFlagIds.size() > 0)) {
				int index = host.indexOf('.');
				while (index != -1) {
					host = host.substring(index + 1);
					if ((websiteId = wildcardFlagIds.get(host.hashCode())) != null) {
						return infosById.get(websiteId);
					}
					index = host.indexOf('.');
				}
			}
		}

		return null;
	}

	public void clear() {
		infosById.clear();
		hostIds.clear();
		hostFlagIds.clear();
		wildcardIds.clear();
		wildcardFlagIds.clear();
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public Map<Long, WebsiteSettingsInfo> getInfos() {
		return infosById;
	}
}

package acr.browser.lightning.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.ConnectTask;
import app.download.DownloadUtils;
import app.download.RemoteFileComparator;
import app.download.SortOrder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Links captured from one page: download links keyed by url, resource links grouped by root url,
 * skipped urls, and connect tasks queued by tab number.
 */
public class CapturedUrl {

	private final Set<String> processedLinksForGrabber = new ConcurrentSkipListSet<String>();
	/**
	 * Root url, then the full url added under it, then what parseResource parsed out of that url.
	 */
	private final ConcurrentHashMap<String, Map<String, Map<String, LinkedHashSet<String>>>> resourceLinks = new ConcurrentHashMap<String, Map<String, Map<String, LinkedHashSet<String>>>>();
	private final ConcurrentHashMap<String, RemoteFile> downloadLinks = new ConcurrentHashMap<String, RemoteFile>();
	private final Set<String> skippedUrls = new ConcurrentSkipListSet<String>();
	/**
	 * Once set, new non-stream m3u8 video links are marked as having no audio.
	 */
	private boolean mHasSplitAudioVideo = false;
	private boolean hasM3u8Links = false;
	private boolean grabber;
	private String pageUrl;
	private final ConcurrentHashMap<Integer, ConnectTask> mQueue = new ConcurrentHashMap<>();
	
	public CapturedUrl(boolean grabber, String pageUrl) {
		this.grabber = grabber;
		this.pageUrl = pageUrl;
	}
	
	/**
	 * Compares ignoring case; if only one of the two urls has spaces, its spaces become %20 first,
	 * so "a b" matches "a%20b". url1 must not be null.
	 */
	private boolean isUrlMatches(String url1, String url2) {

		boolean matches = url1.equalsIgnoreCase(url2);
		if (matches)
			return true;

		if (url2 != null) {
			boolean hasSpace1 = url1.contains(" ");
			boolean hasSpace2 = url2.contains(" ");

			if (hasSpace1 != hasSpace2) {// one has spaces and the other has no
											// spaces
				if (hasSpace1)
					url1 = url1.replace(" ", "%20");
				if (hasSpace2)
					url2 = url2.replace(" ", "%20");
				
				matches = url1.equalsIgnoreCase(url2);
			}// else (both don't have spaces or both have spaces) then simply return
				// what we got earlier
		}

		return matches;
	}

	/**
	 * Add a download link
	 * 
	 * @return true if the link was stored, and false otherwise
	 */
	public boolean addDownloadLink(String url, String title, String referrer, String fileName, String directory, String contentType, long length, boolean compressed, String cookies, String userAgent, List<ThreadInfo> threadInfos,
			boolean tabPage, String queryString, int type, boolean m3u8Medialist, boolean m3u8Master, int tabIndex, int tabsCount, int loadedImagesCount, boolean customFileName, String sourceUrl, boolean setCookie,
			boolean hasVideoPixel, double resolution, long sourceTotalImagesSize, long totalImagesSize, boolean useSuffix, boolean enableMultiThreading, boolean forceSingleThread, boolean confirmDownload,
			String onDestinationSelected, String onProgressUpdated, String onDownloadCompleted, String siteConfig, boolean useSessionCookies, String userName, String password) {

		try {
			if (DownloadUtils.isBlank(url))
				return false;
			// A skipped url is never stored again until clear() runs.
			if (skippedUrls.contains(url))
				return false; // skipped url therefore return false immediately
			
			RemoteFile remoteFile = downloadLinks.get(url);
			if (remoteFile == null) {// if not mapped by url
				Iterator<RemoteFile> iterator = downloadLinks.values().iterator();
				boolean wasAdded = false;

				// check for duplicate but map with different url
				while (iterator.hasNext()) {
					remoteFile = iterator.next();
					if (!remoteFile.isM3u8()) {// not m3u8 links
						wasAdded = isUrlMatches(url, remoteFile.getUrl(false));
						if (!wasAdded) {
							String url2 = DownloadUtils.normalizeUrl(remoteFile.getUrl(false));
							if (DownloadUtils.isSameUrl(url, url2) && DownloadUtils.isSameValue(remoteFile.getFileName(), fileName))
								wasAdded = DownloadUtils.isSameValue(remoteFile.getContentType(), contentType) && remoteFile.getLength() == length;
						}// end of(wasAdded)
					}// end of(not m3u8 links)
					
					if (wasAdded)
						break;
					else
						continue;
				}// end of(iterator)
				
				// If a duplicate was found the method falls through and returns false, leaving the
				// existing entry unchanged.
				if (!wasAdded) {// not added by the above search therefore add it
					// a confirmed download always passes 2 here
					int adjustedTabsCount = confirmDownload ? 2 : tabsCount;

					remoteFile = new RemoteFile(url, title, referrer, fileName, directory, contentType, length, compressed, cookies, userAgent, threadInfos, tabPage, queryString, m3u8Medialist, m3u8Master, tabIndex,
							adjustedTabsCount, loadedImagesCount, customFileName, sourceUrl, setCookie, hasVideoPixel, resolution, sourceTotalImagesSize, totalImagesSize, enableMultiThreading, forceSingleThread,
							onDestinationSelected, onProgressUpdated, onDownloadCompleted, siteConfig, useSessionCookies, userName, password).setFileType(type);
					// A non-m3u8 webm file is marked as having no audio.
					if (!remoteFile.isM3u8() && DownloadUtils.isSameText(remoteFile.getContentType(), "video/webm"))
						remoteFile.setHasNoAudio(true);

					if (mHasSplitAudioVideo) {// split audio/video already detected: non-stream m3u8 videos
												// are marked as having no audio
						if (!remoteFile.isStream() && remoteFile.isM3u8() && remoteFile.getType() == RemoteFile.Type.VIDEO)
							remoteFile.setHasNoAudio(true);
					} else if (tabPage && m3u8Medialist) {// first split audio/video link therefore set
															// boolean to true
						mHasSplitAudioVideo = true;
						// set all video m3u8 links that are not streams and have no audio to also not have audio
						for (RemoteFile remoteFile2 : downloadLinks.values()) {
							if (!remoteFile2.isStream() && remoteFile2.isM3u8() && remoteFile2.getType() == RemoteFile.Type.VIDEO && !remoteFile2.isHasNoAudio() && !remoteFile2.isHasSplitAudioVideo())
								remoteFile2.setHasNoAudio(true);
						}
							
					}// end of(first split audio/video link)
					
					if (remoteFile.isM3u8())
						hasM3u8Links = true;
					downloadLinks.put(url, remoteFile);
					return true;
				}
			}// end of(download links)
			else {// mapped by url therefore update

				// With useSuffix the entry for this url is replaced by a new one that keeps the
				// old id, and the old headers if the new ones are empty.
				if (useSuffix) {
					// a confirmed download always passes 2 here
					int adjustedTabsCount = confirmDownload ? 2 : tabsCount;

					RemoteFile newFile = new RemoteFile(url, title, referrer, fileName, directory, contentType, length, compressed, cookies, userAgent, threadInfos, tabPage, queryString, m3u8Medialist, m3u8Master, tabIndex,
							adjustedTabsCount, loadedImagesCount, customFileName, sourceUrl, setCookie, hasVideoPixel, resolution, sourceTotalImagesSize, totalImagesSize, enableMultiThreading, forceSingleThread,
							onDestinationSelected, onProgressUpdated, onDownloadCompleted, siteConfig, useSessionCookies, userName, password).setFileType(type);
					if (!newFile.isM3u8() && DownloadUtils.isSameText(newFile.getContentType(), "video/webm"))
						newFile.setHasNoAudio(true);

					// keep the id and headers of the existing entry
					newFile.setId(remoteFile.getId());
					if (TextUtils.isEmpty(newFile.getAdditionalHeaders()))
						newFile.setAdditionalHeaders(remoteFile.getAdditionalHeaders());

					if (mHasSplitAudioVideo) {// split audio/video already detected: non-stream m3u8 videos
												// are marked as having no audio
						if (!newFile.isStream() && newFile.isM3u8() && newFile.getType() == RemoteFile.Type.VIDEO)
							newFile.setHasNoAudio(true);
					} else if (tabPage && m3u8Medialist) {// first split audio/video link therefore set
															// boolean to true
						mHasSplitAudioVideo = true;
						// set all video m3u8 links that are not streams and have no audio to also not have audio
						for (RemoteFile remoteFile2 : downloadLinks.values()) {
							if (!remoteFile2.isStream() && remoteFile2.isM3u8() && remoteFile2.getType() == RemoteFile.Type.VIDEO && !remoteFile2.isHasNoAudio() && !remoteFile2.isHasSplitAudioVideo())
								remoteFile2.setHasNoAudio(true);
						}
							
					}// end of(first split audio/video link)

					if (newFile.isM3u8())
						hasM3u8Links = true;
					downloadLinks.put(url, newFile);
					return true;
				} else {
					// if old details are empty, just update the entry
					if (TextUtils.isEmpty(remoteFile.getAdditionalHeaders()))
						remoteFile.setAdditionalHeaders(siteConfig);
				}
			}// end of(mapped by url)
		} catch (Exception e) {
		}// end of(main try/catch)
		return false;
	}

	/**
	 * Add a download link
	 * 
	 * @return the stored link, or null if nothing was stored
	 */
	public RemoteFile addDownloadLink2(String url, String title, String referrer, String fileName, String directory, String contentType, long length, boolean compressed, String cookies, String userAgent,
			List<ThreadInfo> threadInfos, boolean tabPage, String queryString, boolean m3u8Medialist, boolean m3u8Master, int tabIndex, int tabsCount, int loadedImagesCount, boolean customFileName, String sourceUrl,
			boolean setCookie, boolean hasVideoPixel, double resolution, long sourceTotalImagesSize, long totalImagesSize, boolean useSuffix, AtomicBoolean alreadyExisted, boolean enableMultiThreading,
			boolean forceSingleThread, boolean confirmDownload, String onDestinationSelected, String onProgressUpdated, String onDownloadCompleted, String siteConfig, boolean useSessionCookies, String userName, String password) {

		try {
			if (DownloadUtils.isBlank(url))
				return null;
			if (skippedUrls.contains(url))
				return null; // skipped url therefore return null immediately
			
			RemoteFile remoteFile = downloadLinks.get(url);
			if (remoteFile == null) {// if not mapped by url
				Iterator<RemoteFile> iterator = downloadLinks.values().iterator();
				boolean wasAdded = false;

				// check for duplicate but map with different url
				while (iterator.hasNext()) {
					remoteFile = iterator.next();
					if (!remoteFile.isM3u8()) {// not m3u8 links
						wasAdded = isUrlMatches(url, remoteFile.getUrl(false));
						if (!wasAdded) {
							String url2 = DownloadUtils.normalizeUrl(remoteFile.getUrl(false));
							if (DownloadUtils.isSameUrl(url, url2) && DownloadUtils.isSameValue(remoteFile.getFileName(), fileName))
								wasAdded = DownloadUtils.isSameValue(remoteFile.getContentType(), contentType) && remoteFile.getLength() == length;
						}// end of(wasAdded)
					}// end of(not m3u8 links)
					
					if (wasAdded)
						break;
					else
						continue;
				}// end of(iterator)
				
				if (!wasAdded) {// not added by the above search therefore add it
					// a confirmed download always passes 2 here
					int adjustedTabsCount = confirmDownload ? 2 : tabsCount;
					remoteFile = new RemoteFile(url, title, referrer, fileName, directory, contentType, length, compressed, cookies, userAgent, threadInfos, tabPage, queryString, m3u8Medialist, m3u8Master, tabIndex,
							adjustedTabsCount, loadedImagesCount, customFileName, sourceUrl, setCookie, hasVideoPixel, resolution, sourceTotalImagesSize, totalImagesSize, enableMultiThreading, forceSingleThread,
							onDestinationSelected, onProgressUpdated, onDownloadCompleted, siteConfig, useSessionCookies, userName, password);
					if (!remoteFile.isM3u8() && DownloadUtils.isSameText(remoteFile.getContentType(), "video/webm"))
						remoteFile.setHasNoAudio(true);

					if (mHasSplitAudioVideo) {// split audio/video already detected: non-stream m3u8 videos
												// are marked as having no audio
						if (!remoteFile.isStream() && remoteFile.isM3u8() && remoteFile.getType() == RemoteFile.Type.VIDEO)
							remoteFile.setHasNoAudio(true);
					} else if (tabPage && m3u8Medialist) {
						mHasSplitAudioVideo = true;
						// set all video m3u8 links that are not streams and have no audio to also not have audio
						for (RemoteFile remoteFile2 : downloadLinks.values()) {
							if (!remoteFile2.isStream() && remoteFile2.isM3u8() && remoteFile2.getType() == RemoteFile.Type.VIDEO && !remoteFile2.isHasNoAudio() && !remoteFile2.isHasSplitAudioVideo())
								remoteFile2.setHasNoAudio(true);
						}
							
					}
					
					if (remoteFile.isM3u8())
						hasM3u8Links = true;
					downloadLinks.put(url, remoteFile);
					return remoteFile;
				}
			}// end of(download links)
			else {// mapped by url therefore update

				if (useSuffix) {
					// Tells the caller that an entry under this url was replaced.
					if (alreadyExisted != null)
						alreadyExisted.set(true);
					// a confirmed download always passes 2 here
					int adjustedTabsCount = confirmDownload ? 2 : tabsCount;
					RemoteFile newFile = new RemoteFile(url, title, referrer, fileName, directory, contentType, length, compressed, cookies, userAgent, threadInfos, tabPage, queryString, m3u8Medialist, m3u8Master, tabIndex,
							adjustedTabsCount, loadedImagesCount, customFileName, sourceUrl, setCookie, hasVideoPixel, resolution, sourceTotalImagesSize, totalImagesSize, enableMultiThreading, forceSingleThread,
							onDestinationSelected, onProgressUpdated, onDownloadCompleted, siteConfig, useSessionCookies, userName, password);
					if (!newFile.isM3u8() && DownloadUtils.isSameText(newFile.getContentType(), "video/webm"))
						newFile.setHasNoAudio(true);

					// keep the id and headers of the existing entry
					newFile.setId(remoteFile.getId());
					if (TextUtils.isEmpty(newFile.getAdditionalHeaders()))
						newFile.setAdditionalHeaders(remoteFile.getAdditionalHeaders());

					if (mHasSplitAudioVideo) {// split audio/video already detected: non-stream m3u8 videos
												// are marked as having no audio
						if (!newFile.isStream() && newFile.isM3u8() && newFile.getType() == RemoteFile.Type.VIDEO)
							newFile.setHasNoAudio(true);
					} else if (tabPage && m3u8Medialist) {
						mHasSplitAudioVideo = true;
						// set all video m3u8 links that are not streams and have no audio to also not have audio
						for (RemoteFile remoteFile2 : downloadLinks.values()) {
							if (!remoteFile2.isStream() && remoteFile2.isM3u8() && remoteFile2.getType() == RemoteFile.Type.VIDEO && !remoteFile2.isHasNoAudio() && !remoteFile2.isHasSplitAudioVideo())
								remoteFile2.setHasNoAudio(true);
						}
					}
					
					
					if (newFile.isM3u8())
						hasM3u8Links = true;
					downloadLinks.put(url, newFile);
					return newFile;
				} else {
					// if old details are empty, just update the entry
					if (TextUtils.isEmpty(remoteFile.getAdditionalHeaders()))
						remoteFile.setAdditionalHeaders(siteConfig);
				}
			}// end of(mapped by url)
		} catch (Exception e) {
		}// end of(main try/catch)
		return null;
	}

	/**
	 * add an {@link ConnectTask ConnectTask} to the queue
	 */
	public void addRequestToQueue(int tabNumber, ConnectTask task) {

		try {
			mQueue.put(tabNumber, task);
		} catch (Throwable e) {
		}
	}

	/**
	 * add a resource link
	 */
	public boolean addResource(String url) {

		try {
			if (DownloadUtils.isBlank(url))
				return false;

			Map<String, Map<String, LinkedHashSet<String>>> resources;
			// magnet links are stored as they are
			try {
				if (grabber) {
					// Every url seen in grabber mode is counted, even one that is not stored.
					processedLinksForGrabber.add(url);

					Uri uri = Uri.parse(url);
					if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
						// magnet
						if (!resourceLinks.containsKey(url)) {
							resources = new HashMap<>();
							resources.put(url, new HashMap<>());
							resourceLinks.put(url, resources);
							return true;
						}// end of(url never added)
						return false;
					}//end of(magnet)
				}// end of(grabber)
			} catch (Throwable e) {
			}

			StringBuilder rootUrl = new StringBuilder(url);
			// parseResource writes the root url into rootUrl; resources for the same root are
			// grouped under it.
			Map<String, LinkedHashSet<String>> resources2 = DownloadUtils.parseResource(url, rootUrl);
			if (!resourceLinks.containsKey(rootUrl.toString())) {
				resources = new HashMap<>();
				resources.put(url, resources2);
				resourceLinks.put(rootUrl.toString(), resources);
				return true;
			}//end of(url never added)
				
			// A url under a known root is added only if its parsed parts are not already there.
			if (!DownloadUtils.containsResource(resourceLinks.get(rootUrl.toString()).values(), resources2)) {
				resourceLinks.get(rootUrl.toString()).put(url, resources2);
				return true;
			}//end of(contains parameters)
		} catch (Exception e) {
		}// end of(try/catch)
		return false;
	}

	/**
	 * add a resource to the resourceLinks variable without checking whether it is a possible duplicate
	 */
	public void addResourceRaw(String input) {

		if (!DownloadUtils.isBlank(input)) {
			resourceLinks.put(input, new HashMap<>(0));
		}
	}

	/**
	 * skip a captured url
	 */
	public void addSkippedUrl(String url) {
		try {
			if (!skippedUrls.contains(url))
				skippedUrls.add(url);
		} catch (Throwable e) {
		}
	}

	/**
	 * cancel queued requests and clear all captured links
	 */
	public void clear() {
		// Queued tasks are cancelled before the queue is emptied, so no request keeps running for
		// a cleared capture.
		try {
			for (ConnectTask task : mQueue.values())
				task.cancel();
			mQueue.clear();
		} catch (Throwable e) {
		}

		hasM3u8Links = false;
		mHasSplitAudioVideo = false;
		processedLinksForGrabber.clear();
		try {
			// The nested maps and sets are emptied one by one, so a copy that shares these inner
			// maps sees them empty as well.
			for (Map.Entry<String, Map<String, Map<String, LinkedHashSet<String>>>> entry : resourceLinks.entrySet()) {
				for (Map.Entry<String, Map<String, LinkedHashSet<String>>> entry2 : entry.getValue().entrySet()) {
					for (Map.Entry<String, LinkedHashSet<String>> entry3 : entry2.getValue().entrySet())
						entry3.getValue().clear();
					entry2.getValue().clear();
				}
				entry.getValue().clear();
			}
			resourceLinks.clear();
		} catch (Exception e) {
		}

		try {
			downloadLinks.clear();
		} catch (Exception e) {
		}

		try {
			skippedUrls.clear();
		} catch (Exception e) {
		}
	}

	/***
	 * create a copy of this object
	 */
	public CapturedUrl copy() {

		// Shallow copy: the maps are copied, but the RemoteFile objects and inner resource maps
		// are shared. The processed grabber links and the request queue are not copied.
		return new CapturedUrl(resourceLinks, downloadLinks, skippedUrls, grabber, pageUrl, mHasSplitAudioVideo, hasM3u8Links);
	}

	/**
	 * @return the number of undownloaded links
	 */
	public int getDownloadLinkCount() {
		int count = 0;
		for (RemoteFile remoteFile : downloadLinks.values()) {
			if (!remoteFile.isDownloaded())
				count++;
		}
		return count;
	}

	/**
	 * @return the sorted list of captured links that have not been downloaded, each one unselected
	 */
	public List<RemoteFile> getDownloadLinks() {

		// Returns a new empty list when there are no links.
		if (downloadLinks.values().size() == 0)
			return new ArrayList<>();

		List<RemoteFile> downloadLinks2 = new ArrayList<>();

		for (RemoteFile remoteFile : downloadLinks.values()) {
			if (!remoteFile.isDownloaded()) {
				// Changes the stored entries too: every undownloaded link is left unselected.
				remoteFile.setSelected(false);
				downloadLinks2.add(remoteFile);
			}
		}

		try {
			// If sorting fails, the list is returned in map order.
			Collections.sort(downloadLinks2, new RemoteFileComparator(SortOrder.DEFAULT));
		} catch (Throwable e) {
		}
		return downloadLinks2;
	}

	/**
	 * @return the download links
	 */
	public Collection<RemoteFile> getDownloads() {

		// A live view: later changes to the map show up in it.
		return downloadLinks.values();
	}

	/**
	 * @return the pageUrl
	 */
	public String getPageUrl() {
		return pageUrl;
	}

	/**
	 * @return the number of links in {@link #processedLinksForGrabber processedLinksForGrabber}
	 */
	public int getProcessedLinkCountForGrabber() {
		return processedLinksForGrabber.size();
	}

	/**
	 * @return the {@link #processedLinksForGrabber processedLinksForGrabber}
	 */
	public Set<String> getProcessedLinksForGrabber() {
		// The live set, not a copy.
		return processedLinksForGrabber;
	}

	/**
	 * @return true if the download is added to the captured links, and false otherwise
	 */
	public boolean hasDownload(String url) {

		try {
			if (DownloadUtils.isBlank(url))
				return false;

			return downloadLinks.containsKey(url);
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * @return if it has any download link
	 */
	public boolean hasDownloads() {

		return downloadLinks.size() > 0;
	}

	/**
	 * @return true if the resource has been added to the captured links, and false otherwise
	 */
	public boolean hasResource(String url) {
		try {
			if (DownloadUtils.isBlank(url))
				return false;

			StringBuilder rootUrl = new StringBuilder(url);
			Map<String, LinkedHashSet<String>> resources = DownloadUtils.parseResource(url, rootUrl);
			if (resourceLinks.containsKey(rootUrl.toString()))
				return DownloadUtils.containsResource(resourceLinks.get(rootUrl.toString()).values(), resources);
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * @return if has any captured url
	 */
	public boolean hasSomething() {

		return downloadLinks.size() > 0 || resourceLinks.size() > 0 || skippedUrls.size() > 0;
	}

	/**
	 * @return the hasM3u8Links
	 */
	public boolean isHasM3u8Links() {
		return hasM3u8Links;
	}

	/**
	 * mark a download as complete
	 */
	public void markDownloadLinkComplete(String url) {
		// Does nothing if the url was never stored.
		if (downloadLinks.containsKey(url))
			downloadLinks.get(url).setDownloaded(true);
	}

	/**
	 * remove captured urls except for the ones provided in the parameter
	 */
	public void removeCapturedLinksExcept(Set<String> urls) {

		// Urls are collected first and removed afterwards; this one set is used for both maps and
		// emptied between them. Resource links are compared by their root url key.
		Set<String> urls2 = new HashSet<>();
		try {
			for (String url : ((AbstractMap<String, RemoteFile>) downloadLinks).keySet()) {
				if (!urls.contains(url))
					urls2.add(url);
			}
			for (String url : urls2)
				downloadLinks.remove(url);
			urls2.clear();
		} catch (Throwable e) {
		}

		try {
			for (String url : ((AbstractMap<String, Map<String, Map<String, LinkedHashSet<String>>>>) resourceLinks).keySet()) {
				if (!urls.contains(url))
					urls2.add(url);
			}
			for (String url : urls2)
				resourceLinks.remove(url);
			urls2.clear();
		} catch (Throwable e) {
		}
	}

	/**
	 * remove a download link
	 */
	public void removeDownloadLink(String url) {

		try {
			if (TextUtils.isEmpty(url))
				return;

			downloadLinks.remove(url);
		} catch (Throwable e) {
		}
	}

	/**
	 * remove an {@link ConnectTask ConnectTask} from the queue
	 */
	public void removeRequestFromQueue(int tabNumber) {

		// Tab numbers of zero or below are never removed.
		if (tabNumber > 0) {
			try {
				mQueue.remove(tabNumber);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * remove a resource from captured links
	 */
	public void removeResource(String url) {

		try {
			if (DownloadUtils.isBlank(url))
				return;

			// Grabber mode only: a magnet link is removed by its own key.
			try {
				if (grabber) {
					Uri uri = Uri.parse(url);
					if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
						// magnet
						resourceLinks.remove(url);
						return;
					}//end of(magnet)
				}// end of(grabber)
			} catch (Throwable e) {
			}

			StringBuilder rootUrl = new StringBuilder(url);
			Map<String, LinkedHashSet<String>> resources = DownloadUtils.parseResource(url, rootUrl);
			if (resourceLinks.containsKey(rootUrl.toString())) {
				// Nothing is removed unless the parsed parts of this url are stored under its
				// root.
				if (!DownloadUtils.containsResource(resourceLinks.get(rootUrl.toString()).values(), resources))
					return;

				resourceLinks.get(rootUrl.toString()).remove(url);
				// A root left with no urls is removed as well.
				if (resourceLinks.get(rootUrl.toString()).size() == 0)
					resourceLinks.remove(rootUrl.toString());
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * remove resources from captured links
	 */
	public void removeResources() {

		resourceLinks.clear();
	}

	/**
	 * @param hasSplitAudioVideo
	 *           the hasSplitAudioVideo to set
	 */
	public void setHasSplitAudioVideo(boolean hasSplitAudioVideo) {
		// Nothing happens if the value does not change. On any change, including to false,
		// non-stream m3u8 video links without split audio/video are marked as having no audio.
		if (mHasSplitAudioVideo != hasSplitAudioVideo) {
			mHasSplitAudioVideo = hasSplitAudioVideo;

			// modify all video m3u8 files that are not streams and that have audio to not have audio
			for (RemoteFile remoteFile2 : downloadLinks.values()) {
				if (!remoteFile2.isStream() && remoteFile2.isM3u8() && remoteFile2.getType() == RemoteFile.Type.VIDEO && !remoteFile2.isHasNoAudio() && !remoteFile2.isHasSplitAudioVideo())
					remoteFile2.setHasNoAudio(true);
			}
		}//end of(value changed)
	}
	/**
	 * @param pageUrl
	 *           the pageUrl to set
	 */
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	/**
	 * Copies the given maps and the set into new concurrent ones; the values inside them are
	 * shared, not copied.
	 */
	public CapturedUrl(Map<String, Map<String, Map<String, LinkedHashSet<String>>>> resourceLinks, Map<String, RemoteFile> downloadLinks, Set<String> skippedLinks, boolean grabber, String pageUrl,
			boolean hasSplitAudioVideo, boolean hasM3u8Links) {
		this.grabber = grabber;
		this.pageUrl = pageUrl;

		this.resourceLinks.putAll(resourceLinks);
		this.downloadLinks.putAll(downloadLinks);
		this.skippedUrls.addAll(skippedLinks);
		this.mHasSplitAudioVideo = hasSplitAudioVideo;
		this.hasM3u8Links = hasM3u8Links;
	}
}

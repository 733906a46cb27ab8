package idm.internet.download.manager;

/**
 * The URL import task that ItemPickListener's popup belongs to (ItemPickListener.task). Neither
 * the task's work nor any code that makes it or an ItemPickListener is in the project, and no
 * member of it is used, so it has none.
 */
public class ImportUrlsTask {
}

package app.download;

/**
 * The key type that RemoteUserKey implements; androidx.media keeps its own (RemoteUserInfoImpl)
 * package-private, so it stands here beside its one implementation.
 */
public interface RemoteUserKeyBase {
}

package app.download;

/**
 * The overlay host type that ViewListener extends; androidx.transition keeps its own
 * (ViewOverlayImpl) package-private, so it stands here beside its one user.
 */
public interface ViewGroupHost {
}

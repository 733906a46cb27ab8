package app.download;

/**
 * The image that TextureHelper is handed.
 */
public class ImageSource {
}

/*
 * Callback that receives a rectangle as its four edge coordinates.
 */
package app.download;

public interface  RectHandler {
    void onRect(float left,float top,float right,float bottom);
}

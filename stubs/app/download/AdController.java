// Stand-in for the AppLovin ad SDK (not served): the controller of a full-screen ad.
package app.download;

public class AdController {
}

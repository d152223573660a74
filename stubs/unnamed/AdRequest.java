// Stand-in for the ad SDK's ad request (no ad server is contacted).
package unnamed;

/** One request for an ad. */
public class AdRequest {
}

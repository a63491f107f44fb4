// Stand-in for the ad service's ad request: the ad service is not rebuilt here.
package com.google.ads;

/**
 * This stub has no members; the real AdRequest carries settings for the request.
 */
public class AdRequest {
}

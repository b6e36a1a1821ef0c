// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

public class AdError {
}

// Stand-in for the ads library's AdRequest (the ad service is not part of this project): an
// empty request for AdView.loadAd.
package com.google.ads;

public class AdRequest {
}

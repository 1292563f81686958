// Stand-in for com.facebook.share.model.ShareContent (Facebook Android SDK, served only as an
// AAR): the base type of shareable content.
package com.facebook.share.model;

public abstract class ShareContent {
}

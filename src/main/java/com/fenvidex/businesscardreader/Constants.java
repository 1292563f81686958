package com.fenvidex.businesscardreader;

import com.amazonaws.regions.Regions;

// Fixed settings shared by the Amazon (Cognito / S3) code.
public class Constants {
    // Region of the Cognito identity pool and of the S3 bucket.
    public static final Regions AMAZON_REGION = Regions.US_EAST_1;

    // S3 key prefixes. The file name (or the CRM type and "/") is appended directly, so each ends
    // with "/"; they hold no space because GoogleHelper splits "<subdir> <file>" at the first one.
    public static final String BUCKET_SUB_DIR = "cards/";
    public static final String BUCKET_SUB_DIR_IMG = "images/";
    /**
     * Like the other prefixes, the full S3 key is this prefix plus the file name, so log files
     * never share a key with card data or images.
     */
    public static final String BUCKET_SUB_DIR_LOGS = "logs/";
    public static final String BUCKET_SUB_DIR_PURCHASE = "purchase/";
}

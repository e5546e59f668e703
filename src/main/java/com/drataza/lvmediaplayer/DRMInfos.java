/*
 * Holds the DRM state of one media file as fourteen private fields, which the constructor sets
 * from its arguments; nothing else here reads or changes them.
 */
package com.drataza.lvmediaplayer;

/**
 * DRM state of a media file. The native layer writes these fields by name.
 */
public class DRMInfos {

	/**
	 * Native code finds each field by its name and type, so renaming a field or changing its type
	 * breaks those writes.
	 */
	private boolean mIsProtected;
	private boolean mHasLicense;
	private boolean mCanPlay;
	private boolean mIsExpired;
	private int mPlayCountLeft;
	private long mExpirationDate;
	private int mDRMType;
	private int mErrorCode;
	private boolean mOutputProtection;
	private String mLicenseAcquisitionURL;
	private String mProvisioningURL;
	private String mCustomData;
	private String mContentId;
	private String mRightsIssuer;

	/**
	 * Copies each argument into its field as given, with no checks, so null strings stay null.
	 */
	public DRMInfos(boolean isProtected, boolean hasLicense, boolean canPlay, boolean isExpired, int playCountLeft,
			long expirationDate, int drmType, int errorCode, boolean outputProtection, String licenseAcquisitionURL,
			String provisioningURL, String customData, String contentId, String rightsIssuer) {
		mIsProtected = isProtected;
		mHasLicense = hasLicense;
		mCanPlay = canPlay;
		mIsExpired = isExpired;
		mPlayCountLeft = playCountLeft;
		mExpirationDate = expirationDate;
		mDRMType = drmType;
		mErrorCode = errorCode;
		mOutputProtection = outputProtection;
		mLicenseAcquisitionURL = licenseAcquisitionURL;
		mProvisioningURL = provisioningURL;
		mCustomData = customData;
		mContentId = contentId;
		mRightsIssuer = rightsIssuer;
	}
}

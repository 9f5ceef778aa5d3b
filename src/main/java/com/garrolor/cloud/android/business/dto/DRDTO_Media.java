/*
 * Holds the metadata for one media file attached to a hospitalization, plus flags that track
 * whether the file has been downloaded, needs uploading, was uploaded, or failed to upload. It is
 * passed between Android components as a Parcelable. writeToParcel writes the base class fields
 * first and then this class's fields in a fixed order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in exactly that order. prepare() runs the base preparation and
 * then stamps the creation time. uploadTries is never written to the parcel.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;

/**
 * Domain Object for media related with a patient
 * 
 */
public class DRDTO_Media extends DRDTO_Base implements Parcelable{

	protected long size;
	protected boolean uploaded;
	protected boolean needsUpload;
	protected boolean downloaded;
	protected boolean didUploadFail;
	protected String fileName;
	protected String localFileName;
	protected String hospitalizationGuid;
	protected String title;
	protected String extension;
	protected int hospitalizationId;
	protected int mediaId;
	protected int mediaType;
	protected Date created;
	protected String physicianGuid;
	protected String physicianName;
	/**
	 * Not written to the parcel, so an instance rebuilt through CREATOR always starts again at 0
	 * tries.
	 */
	private int uploadTries = 0;
	
	/**
	 * Must read fields in the same order and with the same types that writeToParcel writes them,
	 * starting with the base class fields via super(in); a field added to one side and not the
	 * other shifts every later read.
	 */
	private DRDTO_Media(Parcel in) {
		super(in);
		// Booleans are stored as one-element arrays, and readBooleanArray needs an array of the
		// same length that was written (1 here).
		boolean[] didUploadFailArray = new boolean[1];
		in.readBooleanArray(didUploadFailArray);
		didUploadFail = didUploadFailArray[0];
		boolean[] downloadedArray = new boolean[1];
		in.readBooleanArray(downloadedArray);
		downloaded = downloadedArray[0];
		size = in.readLong();
		boolean[] uploadedArray = new boolean[1];
		in.readBooleanArray(uploadedArray);
		uploaded = uploadedArray[0];
		boolean[] needsUploadArray = new boolean[1];
		in.readBooleanArray(needsUploadArray);
		needsUpload = needsUploadArray[0];
		hospitalizationId = in.readInt();
		mediaId = in.readInt();
		mediaType = in.readInt();
		fileName = in.readString();
		localFileName = in.readString();
		title = in.readString();
		hospitalizationGuid = in.readString();
		extension = in.readString();
		// Paired with GeneralUtilities.writeParcelableDate in writeToParcel, which must handle the
		// same date encoding, including a null date.
		created = GeneralUtilities.parcelableDate(in);
		physicianGuid = in.readString();
		physicianName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first so that super(in) in the Parcel constructor consumes them before
		// this class's fields.
		super.writeToParcel(dest, flags);
		dest.writeBooleanArray(new boolean[]{didUploadFail});
		dest.writeBooleanArray(new boolean[]{downloaded});
		dest.writeLong(size);
		dest.writeBooleanArray(new boolean[]{uploaded});
		dest.writeBooleanArray(new boolean[]{needsUpload});
		dest.writeInt(hospitalizationId);
		dest.writeInt(mediaId);
		dest.writeInt(mediaType);
		dest.writeString(fileName);
		dest.writeString(localFileName);			
		dest.writeString(title);
		dest.writeString(hospitalizationGuid);
		dest.writeString(extension);			
		GeneralUtilities.writeParcelableDate(dest, created);
		dest.writeString(physicianGuid);
		dest.writeString(physicianName);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	/**
	 * The Android Parcelable mechanism looks up this static CREATOR field to rebuild instances and
	 * typed arrays from a parcel.
	 */
	public static final Parcelable.Creator<DRDTO_Media> CREATOR = new Parcelable.Creator<DRDTO_Media>(){
		@Override
		public DRDTO_Media createFromParcel(Parcel source) {
			return new DRDTO_Media(source);
		}

		@Override
		public DRDTO_Media[] newArray(int size) {
			return new DRDTO_Media[size];
		}
	};
	
	
	/**
	 * Constructor
	 */
	public DRDTO_Media() {
		super();
		
		size = 0;
		// -1 marks the type and ids (mediaId, hospitalizationId) as not yet assigned; all status
		// flags start false.
		mediaType = -1;
		mediaId = -1;
		downloaded = false;
		uploaded = false;
		needsUpload = false;
		hospitalizationId = -1;
		physicianName = null;
		didUploadFail = false;
	}
	
	/**
	 *  Prepare media before add it on patient object
	 */
	@Override
	public void prepare() {
		super.prepare();
		// Overwrites any date set earlier through setCreated, so a caller who needs a specific
		// date must set it after prepare().
		this.created = TimeController.now(); // Always reset on the prepare
	}
	

	/*===========================================================================*
	 *	GETTERS AND SETTERS 
	 *===========================================================================*/
	
	
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public boolean isUploaded() {
		return uploaded;
	}
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isNeedsUpload() {
		return needsUpload;
	}

	public void setNeedsUpload(boolean needsUpload) {
		this.needsUpload = needsUpload;
	}

	public int getHospitalizationId() {
		return hospitalizationId;
	}

	public void setHospitalizationId(int hospitalizationId) {
		this.hospitalizationId = hospitalizationId;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHospitalizationGuid() {
		return hospitalizationGuid;
	}

	public void setHospitalizationGuid(String hospitalizationGuid) {
		this.hospitalizationGuid = hospitalizationGuid;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getPhysicianGuid() {
		return this.physicianGuid;
	}
	public void setPhysicianGuid(String physicianGuid) {
		this.physicianGuid = physicianGuid;
	}
	public String getPhysicianName() {
		return physicianName;
	}
	public void setPhysicianName(String physicianName) {
		this.physicianName = physicianName;
	}

	public boolean isDidUploadFail() {
		return didUploadFail;
	}

	public void setDidUploadFail(boolean didUploadFail) {
		this.didUploadFail = didUploadFail;
	}

	public void setUploadTries(int i) {
		this.uploadTries  = i;
	}
	
	public int getUploadTries() {
		return uploadTries;
	}
	
}

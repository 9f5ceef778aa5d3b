/*
 * Stores and reads encrypted photo files and plain reference database files in the app's private
 * files directory. A photo comes in as raw bytes through saveTempPicture and is encrypted into
 * "temp.file". renameTempPicture then moves it to the standard name for its id. resizePictures and
 * zipAndSave read that standard file back, so they only find data after the rename. Every image
 * file is written by encrypt and read by decrypt with the same Base64 key from settings, and both
 * swallow exceptions, so a failure shows up as a missing file or an empty byte array rather than
 * an exception.
 */
package com.garrolor.cloud.android.business.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileUtil {

	/**
	 * Reference databases sit directly in the files directory, not in Images, so this only makes
	 * sure that root folder exists.
	 */
	public static void verifyRefDbDirectory(){
		File dir = new File(Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/");
		if (dir.exists() == false)
		{
			dir.mkdirs();
		}
	}
	
	/**
	 * Writes data unencrypted and replaces any file with the same refid; errors are printed and
	 * not passed on to the caller.
	 */
	public static void saveRefDb(byte[] data, String refid) {
		verifyRefDbDirectory();
		
		String filename = getRefDbFilePath(refid);
		
		try {
		  FileOutputStream out = new FileOutputStream(filename);
		  out.write(data);
		  out.flush();
		  out.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The argument is appended as a bare file name, e.g. "ref1" becomes "<files dir>/ref1".
	 */
	public static String getRefDbFilePath(String filename) {
		File dir = new File(Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/");
		if (dir.exists() == false)
		{
			dir.mkdirs();
		}
		String filepath = Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/" + filename;		
		return filepath;
	}
	
	public static void verifyImageDirectory(){
		File dir = new File(Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/Images/");
		if (dir.exists() == false)
		{
			dir.mkdirs();
		}
	}
	
	/**
	 * Moves the encrypted temp file onto the standard name for picId without decrypting it again;
	 * if no temp file exists nothing happens.
	 */
	public static void renameTempPicture(String picId)
	{
		String newName = getImageFilePath(getStandardImageName(picId));		
		String tempName = getImageFilePath("temp.file");
		File file = new File(tempName);
		File newFile = new File(newName);				
		if( file.exists() ) file.renameTo(newFile);
	}
	
	/**
	 * Only one pending picture is kept at a time: any earlier temp file is deleted, then the new
	 * data is encrypted into its place.
	 */
	public static void saveTempPicture(byte[] data)
	{
		verifyImageDirectory();
		
		String filename = getImageFilePath("temp.file");
		
		deleteTempPicture();
		
		encrypt(data, filename);
	}
	
	public static void deleteTempPicture()
	{
		String filename = getImageFilePath("temp.file");
		File file = new File(filename);
		if (file.exists()) file.delete();
	}
	
	public static void deleteZipPicture(String photoId)
	{
		String filename = getImageFilePath(getZipName(photoId));
		File file = new File(filename);
		if (file.exists()) file.delete();
	}
	
	/**
	 * Returns the decrypted bytes, or an empty array if the file is missing or cannot be
	 * decrypted.
	 */
	public static byte[] getStandardPictureData(String photoId)
	{
		return decrypt(getImageFilePath(getStandardImageName(photoId)));
	}
	
	public static byte[] getTempPictureData()
	{
		return decrypt(getImageFilePath("temp.file"));
	}
	
	public static byte[] getZippedFile(String fileId){
		return decrypt(getImageFilePath(getZipName(fileId)));
	}
	
	/**
	 * Ids are lowercased, so "AB12" and "ab12" both map to "photo-ab12-file.zip"; the three image
	 * names below follow the same pattern.
	 */
	public static String getZipName(String id)
	{
		return String.format("photo-%s-file.zip", id.toLowerCase() );
	}
	
	public static String getThumbnailImageName(String id)
	{
		return String.format("photo-%s-thumbnail.JPG", id.toLowerCase() );
	}
	
	public static String getResizedImageName(String id)
	{
		return String.format("photo-%s-resized.JPG", id.toLowerCase() );
	}
	
	public static String getStandardImageName(String id)
	{
		return String.format("photo-%s-standard.JPG", id.toLowerCase() );
	}
	
	/**
	 * Expects the standard, thumbnail and resized files to exist, so it runs after resizePictures;
	 * a missing file becomes an empty zip entry rather than an error.
	 */
	public static void zipAndSave(String photoId)
	{
		byte[] data = zipFiles(photoId);
		encrypt(data, getImageFilePath(getZipName(photoId)));		
	}
	
	/**
	 * On IOException an empty array is returned, and zipAndSave still encrypts and writes it.
	 */
	private static byte[] zipFiles(String photoId)
	{
		try { 
			return _zipFiles(photoId);
		} 
		catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}


	private static byte[] _zipFiles(String photoId) throws IOException
	{
		ArrayList<String> files = new ArrayList<String>();
		files.add(getImageFilePath(getStandardImageName(photoId)));
		files.add(getImageFilePath(getThumbnailImageName(photoId)));
		files.add(getImageFilePath(getResizedImageName(photoId)));
           
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);

        for(String fileName : files) {
        	
        	File f = new File(fileName);

            // Each file is decrypted so the zip holds plain image bytes, and each entry is named
            // by the file name alone, e.g. "photo-ab12-thumbnail.JPG", with no directories.
            byte data[] = decrypt(fileName);
            
			ZipEntry entry = new ZipEntry( f.getName() );
							
            entry.setSize(data.length);            
            // putNextEntry closes the previous entry itself, which is why closeEntry is called
            // only once, after the loop.
            zos.putNextEntry(entry);
            zos.write(data);
        }

        zos.closeEntry();
        // Closing the zip stream writes the archive's trailing directory, so toByteArray must come
        // after this call.
        zos.close();

        return baos.toByteArray();
	}
	
	/**
	 * For non-square images with a side at or above the limit, the longer side is set to the limit
	 * and the shorter one is scaled by the aspect ratio; every other image becomes exactly
	 * maxWidth by maxHeight. Example: 400×300 with limits 90×90 gives width 90 and height
	 * (int)(90×0.75)=67, while 60×40 takes the else branch and becomes 90×90.
	 */
	private static Bitmap resizeImage(Bitmap b, int maxWidth, int maxHeight) {

	    int width = b.getWidth();
	    int height = b.getHeight();
	    int scaledHeight = 0;
	    int scaledWidth = 0; 
	    if ((height != width) && (height >= maxHeight || width >= maxWidth))
	    {
		    if (height > width) {
		       double diff = (double)width/(double)height;
		       scaledWidth = (int) (maxWidth * diff);
		       scaledHeight = maxHeight;
		    } else {
			       double diff = (double)height/(double)width;
			       scaledHeight = (int) (maxHeight * diff);
			       scaledWidth = maxWidth;
		    }
	    }
	    else
	    {
	    	scaledHeight = maxHeight;
	    	scaledWidth = maxWidth;
	    }

    
	    Bitmap resized = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, true);
	    return resized;
	} 


	/**
	 * Encodes the bitmap as JPEG at quality 100, the highest setting.
	 */
	public static byte[] convertBytes(Bitmap res) {
	
	    ByteArrayOutputStream blob = new ByteArrayOutputStream();
	    res.compress(Bitmap.CompressFormat.JPEG, 100, blob);
      
	    byte[] imageInByte = blob.toByteArray();
	    return(imageInByte);
	}
	
	/**
	 * Reads the standard image back from disk, so renameTempPicture must already have run for
	 * photoId.
	 */
	public static void resizePictures(String photoId)
	{		
		byte[] data = decrypt(getImageFilePath(getStandardImageName(photoId)));
		resizeFile(data, photoId);		
	}

	/**
	 * Both sizes come from the same decoded bitmap, and each is encrypted into its own file,
	 * replacing any earlier version.
	 */
	public static void resizeFile(byte[] data, String photoId)
	{				
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		String thumbnailFilename = getImageFilePath(getThumbnailImageName(photoId));
		String resizedFilename = getImageFilePath(getResizedImageName(photoId));
	
	    Bitmap bitmap90x90 = resizeImage(bitmap, 90, 90);
	    Bitmap bitmap180x180 = resizeImage(bitmap, 180, 180);
	      
		encrypt(convertBytes(bitmap90x90), thumbnailFilename);
		encrypt(convertBytes(bitmap180x180), resizedFilename); 
	}
	
		// A directory must be empty before File.delete() can remove it, so children are deleted first.
	    private static void deleteRecursive(File fileOrDirectory)
	    {
	    	if (fileOrDirectory.exists() == false) return;
    	
	        if (fileOrDirectory.isDirectory())
	            for (File child : fileOrDirectory.listFiles())
	                deleteRecursive(child);

	        fileOrDirectory.delete();
	    }
	 
	/**
	 * Removes the whole Images folder with every photo, zip and temp file; the next
	 * getImageFilePath or verifyImageDirectory call creates it again, empty.
	 */
	public static void deleteImageDirectory(){	
		File dir = new File(Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/Images/");
		
		deleteRecursive(dir);
	}

	/**
	 * Creates the Images directory if needed before building the path, so a caller can open the
	 * returned path for writing at once.
	 */
	public static String getImageFilePath(String filename) {
		File dir = new File(Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/Images/");
		if (dir.exists() == false)
		{
			dir.mkdirs();
		}
		String filepath = Util.getApplicationInterface().getContext().getFilesDir().getAbsolutePath() + "/Images/" + filename;		
		return filepath;
	}

	public static void encrypt(byte[] imageArray, String filename)
	{
		try { _encrypt(imageArray, filename);	} 
		catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	private static void _encrypt(byte[] imageArray, String filename) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		// The key is read from settings on every call, so a changed key applies to the next file
		// written, and older files then decrypt only with the old key.
		String encryptionKey = DRBO_Settings.getFileEncryptionKey();		
		
		verifyImageDirectory();
		
		FileOutputStream outputStream = new FileOutputStream(filename);
		
		// Decode the Base64 encoded key
		
		byte[] decoded = Base64.decode(encryptionKey, Base64.DEFAULT);
		
		
		SecretKeySpec secretKeySpec = new SecretKeySpec(decoded, "AES");
		// The transformation string must match the one in _decrypt, since the cipher's mode and
		// padding follow from it.
		Cipher cipher = Cipher.getInstance("AES");

		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);		
		CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
		
		// Write the bytes to the cipher output stream
		DRLog.i("Dr. Rounds", "Begin Encryption");
		cipherOutputStream.write(imageArray);
		DRLog.i("Dr. Rounds", "Done Encryption");
		cipherOutputStream.flush();
		// close finishes the cipher and writes its final block, so the file is incomplete until
		// this call runs.
		cipherOutputStream.close();
	}
	
	
	/**
	 * Returns an empty array instead of throwing when the file is missing, the key is invalid or
	 * decryption fails.
	 */
	public static byte[] decrypt(String secretFile)
	{
		try { return _decrypt(secretFile); } 
		catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
	


	public static byte[] _decrypt(String secretFile) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {				
			String encryptionKey = DRBO_Settings.getFileEncryptionKey();
					    	
			byte[] decoded = Base64.decode(encryptionKey, Base64.DEFAULT);
	
			FileInputStream fis = new FileInputStream(secretFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
			SecretKeySpec secretKeySpec = new SecretKeySpec(decoded, "AES");
			Cipher cipher = Cipher.getInstance("AES");
	
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			CipherInputStream cipherInputStream = new CipherInputStream(fis,
					cipher);
	
			// Reads through an 8-byte buffer until the cipher stream reports end of data, and bos
			// collects the plain bytes.
			byte[] buf = new byte[8];
			
			int bytesRead = 0;
			while ((bytesRead = cipherInputStream.read(buf)) != -1) {
				bos.write(buf, 0, bytesRead);
			}
	
			byte[] data = bos.toByteArray();
	
			bos.flush();
			bos.close();
			cipherInputStream.close();
	
			return data;
	}
	
}

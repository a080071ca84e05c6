/*
 * Uploads a photo as a message attachment in the background. It gets the image bytes, either
 * passed in as an array or read from a content Uri, and rotates them when an orientation calls for
 * it. It then streams them as a multipart POST in small pieces, updating the chat view's progress
 * bar after each write. After a successful send it posts a chat reload. On a failed read or a
 * failed send, no reload is posted.
 */
package com.ixranix.android.atraf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

class ChatPhotoUploadTask extends AsyncTask<Object,Object,Object> {
    final AtrafChatView outer;
    /**
     * Type 1 means obj is a byte array and orientation comes from the caller in degrees; any other
     * type means obj is a content Uri whose orientation is read from MediaStore. The type is also
     * sent as messageAttachedType.
     */
    final int type;
    final Object obj;
    final int orientation;

    ChatPhotoUploadTask(AtrafChatView outer, int type,Object obj, int orientation) {
        this.outer=outer;
        this.type=type;
        this.obj=obj;
        this.orientation=orientation;
    }

    @Override
    protected Object doInBackground(Object... params) {
        byte[] picData;
        // This local shadows the field and holds the rotation angle in degrees.
        float orientation=0;
        boolean rotate=false;
        if (type == 1) {
            picData = (byte[])obj;
            // Ranges: [0,45) or [345,360] rotate by -90, and [45,180) by -180. Example: 30 gives
            // -90, 90 gives -180, and 200 or a negative value leaves the image unrotated.
            if ((this.orientation>=0 && this.orientation<45)||(this.orientation>=345&&this.orientation<=360)) {
                rotate = true;
                orientation=-90;
            }
            else if (this.orientation>=45&&this.orientation<180) {
                rotate = true;
                orientation=-180;
            }
        }
        else {
            try {
                Cursor cursorCapturedImage = outer.context.getContentResolver().query((Uri)obj, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                try {
                    cursorCapturedImage.moveToFirst();

                    // A non-zero stored orientation, such as 90, becomes the rotation angle as it
                    // is.
                    if (cursorCapturedImage.getInt(0) != 0) {
                        rotate = true;
                        orientation=cursorCapturedImage.getInt(0);
                    }
                } finally {
                    cursorCapturedImage.close();
                }

                InputStream tempInputStream = outer.context.getContentResolver().openInputStream((Uri)obj);
                BufferedInputStream bistream = new BufferedInputStream(tempInputStream);
                ByteArrayOutputStream bufData = new ByteArrayOutputStream();
                // Copies the stream into memory one byte at a time through the buffer.
                for (int n; (n = bistream.read()) != -1; ) bufData.write(n);
                picData = bufData.toByteArray();
                bistream.close();
            } catch(Exception e) {
                // Any failure while querying or reading the Uri ends the task without uploading.
                return null;
            }
        }

        if (rotate) {
            // If the rotation runs out of memory, the upload goes on with the unrotated bytes; any
            // other exception ends the task without uploading.
            try {

                BitmapFactory.Options bopt = new BitmapFactory.Options();
                bopt.inMutable = true;
                bopt.inSampleSize = 1;
                Bitmap bsrc = null;

                boolean bmOutOfMem=false;
                // bmOutOfMem becomes true once decoding succeeds; each Error doubles inSampleSize
                // (1, 2, 4, …), and each doubling cuts the decoded pixel count by four.
                while (!bmOutOfMem) {
                    try {
                        bsrc = BitmapFactory.decodeByteArray(picData, 0, picData.length, bopt);
                        bmOutOfMem=true;
                    }
                    catch (Error e) {
                        bopt.inSampleSize *= 2;
                    }
                }

                Matrix m = new Matrix();
                m.setRotate(orientation);
                // Makes a rotated copy of the decoded bitmap using the matrix.
                Bitmap rbmap=Bitmap.createBitmap(bsrc, 0, 0, bsrc.getWidth(), bsrc.getHeight(), m, false);

                ByteArrayOutputStream barr = new ByteArrayOutputStream();
                // Re-encodes the rotated bitmap as JPEG at quality 100, and those bytes replace
                // the original data.
                rbmap.compress(Bitmap.CompressFormat.JPEG, 100, barr);
                picData = barr.toByteArray();
            }
            catch (OutOfMemoryError e) {
            }
            catch (Exception e) {
                return null;
            }
        }

        // A random UUID serves as the multipart boundary for this request.
        String boundaryStr= UUID.randomUUID().toString();
        String urlStr = String.format("https://images.chatsite.example/membersNew/messageAttachedPhoto.aspx?membercode=%s",outer.membercode);
        String bodyPrefixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"UploadFile1\"; filename=\"ipupimg.jpg\" \r\nContent-Type: image/png\r\n\r\n",boundaryStr);
        // Closes the file part, then adds the fields a and b from mswStr and mcStr and the
        // messageAttachedType field, and ends with the closing boundary.
        String bodySuffixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"messageAttachedType\"\r\n\r\n%d\r\n--%s--\r\n\r\n",
                boundaryStr,((AtrafMain)outer.context).mswStr,boundaryStr,((AtrafMain)outer.context).mcStr,boundaryStr,type,boundaryStr);

        HttpURLConnection urlConnection = null;
        try {
            // Total body length, used as the denominator for every progress update.
            int buffSize=bodyPrefixStr.getBytes().length+picData.length+bodySuffixStr.getBytes().length;

            // upload chunk is 10% of the total size, capped at 128 bytes
            int bufferSize = (int)(0.1f*buffSize);

            if (bufferSize>128)
                bufferSize=128;

            // Example: 100,000 image bytes make a body of about 100,600, so 10% is about 10,060,
            // which is capped to 128. That gives 781 full rounds of 128 bytes and a remainder of
            // 32.
            int uploadRounds = picData.length / bufferSize;
            int remainderBytes = picData.length % bufferSize;

            urlConnection = (HttpURLConnection)(new URL(urlStr)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+boundaryStr+"\"");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            int bytesCurrentTotal=0;

            out.write(bodyPrefixStr.getBytes());
            bytesCurrentTotal+=bodyPrefixStr.getBytes().length;
            // Progress is a fraction from 0 to 1 of buffSize and reaches 1 after the suffix is
            // written.
            outer.imageLoaderProgressBar.setProgress((float)bytesCurrentTotal/(float)buffSize);
            for (int i=0; i<uploadRounds; i++) {
                out.write(picData, i * bufferSize, bufferSize);
                bytesCurrentTotal+=bufferSize;
                outer.imageLoaderProgressBar.setProgress((float)bytesCurrentTotal/(float)buffSize);
            }
            if (remainderBytes!=0) {
                out.write(picData, uploadRounds*bufferSize, remainderBytes);
                bytesCurrentTotal+=remainderBytes;
                outer.imageLoaderProgressBar.setProgress((float)bytesCurrentTotal/(float)buffSize);
            }
            out.write(bodySuffixStr.getBytes());
            bytesCurrentTotal+=bodySuffixStr.getBytes().length;
            outer.imageLoaderProgressBar.setProgress((float)bytesCurrentTotal/(float)buffSize);
            out.flush();
            out.close();
            // Reading the response message completes the request; its content is not used.
            urlConnection.getResponseMessage();
            urlConnection.disconnect();
            // View.post runs LoadChatView on the chat view's UI thread.
            outer.chatView.post(new ChatPhotoUploadReloadRunnable(this));
        }
        catch (Exception e) {
            // On any failure the connection is closed and no reload is posted.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
    }
}

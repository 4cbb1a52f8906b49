/*
 * Unpacks a clip container file into one PNG per frame plus an MP3 in the media directory, and
 * returns the clip metadata decoded from its header. parse() reads the file in 2048-byte chunks
 * and feeds every byte through a state machine kept in instance fields, so a header, boundary or
 * count split across two reads carries over. parseHeader must run before any body byte is handled,
 * because it creates clipData and sets the two boundary strings the body phase matches against.
 * Frame bodies go through writeDataForFrame and saveFrame, which share the single outputStream and
 * advance currentFrameIndex; the audio body uses the matching audio methods once every frame is
 * done. headerFound and currentFrameIndex are never reset, so an instance serves one parse() call.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;
import android.graphics.Rect;
import android.util.Base64;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverCallToAction;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverClipData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGhostOverParser
{
    private static final String TAG = "ArenaGOParser";
    
    private Context context;
    private String ghostoverFile;
    private String baseOutputFilename;
    private BDArenaGhostOverClipData clipData;
    /**
     * Index of the frame whose body comes next; once it reaches the header's frame count, the next
     * boundary and body are taken as audio.
     */
    private int currentFrameIndex = 0;
    /**
     * Set by parseHeader and matched case-insensitively against all text gathered since the
     * previous body ended.
     */
    private String frameBoundary = null;
    private String audioBoundary = null;
    
    /**
     * Parse phases in order: header not yet ended, waiting for a boundary, reading the body byte
     * count up to ';', copying body bytes. The last two flags go back to false after each body.
     */
    private boolean headerFound = false;
    private boolean boundaryFound = false;
    private boolean currentBodyBytesCountFound = false;
    
    /**
     * Declared length of the current body and how many of its bytes have been written so far.
     */
    private int currentBodyBytesCount;
    private int currentBodyBytesSaved;
    /**
     * Open only while a body is being written; shared by frame and audio output and null between
     * bodies.
     */
    private BufferedOutputStream outputStream;
    
    public BDArenaGhostOverParser(Context context, String ghostoverFile, String baseOutputFilename)
    {
        this.context = context;
        this.ghostoverFile = ghostoverFile;
        this.baseOutputFilename = baseOutputFilename;
    }
    
    // Layout: base64 JSON header ending with ';', then for each frame and the audio
    // a boundary, the body byte count ending with ';' and the body bytes.
    public BDArenaGhostOverClipData parse()
    {
        BDArenaGhostOverClipData result = null;
        
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(this.ghostoverFile)))
        {
            byte[] buffer = new byte[2048];
            int bytesReaded;
            // Collects header, boundary or count text and survives across chunk reads; null means
            // nothing has been gathered yet.
            StringBuilder helperStringBuilder = null;
            
            try
            {
                while ((bytesReaded = inputStream.read(buffer, 0, buffer.length)) > 0)
                {
                    int bytesParsed = 0;
                    
                    if (!this.headerFound)
                    {
                        for (int i = 0; i < bytesReaded; i++)
                        {
                            bytesParsed++;
                            
                            // Each byte becomes a one-character string in the platform charset, so
                            // the header is compared and collected byte by byte.
                            String currentChar = new String(buffer, i, 1);
                            if (currentChar.equalsIgnoreCase(";"))
                            {
                                this.headerFound = true;
                                if (helperStringBuilder != null)
                                {
                                    this.parseHeader(helperStringBuilder.toString());
                                }
                                helperStringBuilder = null;
                                
                                // If every frame PNG and the MP3 from an earlier run are present,
                                // the clip is returned without reading any body. The audio file is
                                // required here even when has_audio is false.
                                boolean allFilesExist = true;
                                for (int y = 0; y < this.clipData.getNumberOfFrames(); y++)
                                {
                                    if (!this.fileForFrameExists(y))
                                    {
                                        allFilesExist = false;
                                        break;
                                    }
                                }
                                
                                if (allFilesExist && this.fileForAudioExists())
                                {
                                    BDArenaGhostOver.log(TAG, "Parsing already OK");
                                    return this.clipData;
                                }
                                // Leaves the header loop; bytesParsed already counts the ';', so
                                // the rest of this chunk is handled as body data below.
                                break;
                            }
                            else
                            {
                                if (helperStringBuilder == null) helperStringBuilder = new StringBuilder();
                                helperStringBuilder.append(currentChar);
                            }
                        }
                    }

                    // Covers the rest of the chunk after the header ends, or the whole chunk once
                    // the header is done.
                    if (bytesParsed < bytesReaded)
                    {
                        for (int i=bytesParsed; i < bytesReaded; i++)
                        {
                            bytesParsed++;
                            
                            if (!this.boundaryFound)
                            {
                                // The whole gathered text must equal the boundary, so a boundary
                                // has to start right after the previous body or the header's ';'.
                                // With a boundary of "--F", the text grows "-", "--", "--F" and
                                // matches on the third byte.
                                if (helperStringBuilder == null) helperStringBuilder = new StringBuilder();
                                helperStringBuilder.append(new String(buffer, i, 1));
                                
                                // The frame boundary is sought until currentFrameIndex reaches the
                                // frame count; after that only the audio boundary is.
                                if (this.currentFrameIndex < this.clipData.getNumberOfFrames())
                                {
                                    if (helperStringBuilder.toString().equalsIgnoreCase(this.frameBoundary))
                                    {
                                        this.boundaryFound = true;
                                        this.currentBodyBytesCountFound = false;
                                        helperStringBuilder = null;
                                    }
                                }
                                else
                                {
                                    if (helperStringBuilder.toString().equalsIgnoreCase(this.audioBoundary))
                                    {
                                        this.boundaryFound = true;
                                        this.currentBodyBytesCountFound = false;
                                        helperStringBuilder = null;
                                    }
                                }
                            }
                            else if (!this.currentBodyBytesCountFound)
                            {
                                String currentChar = new String(buffer, i, 1);
                                if (currentChar.equalsIgnoreCase(";"))
                                {
                                    this.currentBodyBytesCountFound = true;
                                    if (helperStringBuilder != null)
                                    {
                                        String bytesCountString = helperStringBuilder.toString();
                                        // A count that is not a decimal integer throws
                                        // NumberFormatException, which neither catch handles, so
                                        // it leaves parse() after the finally block closes any
                                        // open stream.
                                        this.currentBodyBytesCount = Integer.parseInt(bytesCountString);
                                        this.currentBodyBytesSaved = 0;
                                        
                                        // A zero-length body goes straight back to boundary
                                        // search: no file is opened and currentFrameIndex does not
                                        // advance, so the next body is still taken for the same
                                        // frame.
                                        if (this.currentBodyBytesCount == 0)
                                        {
                                            this.boundaryFound = false;
                                            this.currentBodyBytesCountFound = false;
                                        }
                                    }
                                    helperStringBuilder = null;
                                }
                                else
                                {
                                    if (helperStringBuilder == null) helperStringBuilder = new StringBuilder();
                                    helperStringBuilder.append(currentChar);
                                }
                            }
                            else
                            {
                                if (this.currentFrameIndex < this.clipData.getNumberOfFrames())
                                {
                                    // Bytes are written one at a time; the first byte of a body
                                    // opens its output file.
                                    this.writeDataForFrame(buffer, i, 1);
                                    
                                    this.currentBodyBytesSaved++;
                                    // With a count of 5 the frame is closed after its fifth byte,
                                    // and the next byte in the chunk starts the search for the
                                    // following boundary.
                                    if (this.currentBodyBytesSaved >= this.currentBodyBytesCount)
                                    {
                                        this.saveFrame();
                                        this.boundaryFound = false;
                                        this.currentBodyBytesCountFound = false;
                                    }
                                }
                                else
                                {
                                    this.writeDataForAudio(buffer, i, 1);
                                    
                                    this.currentBodyBytesSaved++;
                                    if (this.currentBodyBytesSaved >= this.currentBodyBytesCount)
                                    {
                                        // saveAudio leaves currentFrameIndex unchanged, so any
                                        // later bytes are matched against the audio boundary
                                        // again.
                                        this.saveAudio();
                                        this.boundaryFound = false;
                                        this.currentBodyBytesCountFound = false;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Reached at end of file. A file that ends before the last frame, or inside a
                // body, gives no clip.
                if (this.clipData != null && this.currentFrameIndex >= this.clipData.getNumberOfFrames() && this.outputStream == null)
                {
                    BDArenaGhostOver.log(TAG, "Parse OK");
                    result = this.clipData;
                }
            }
            catch (IOException | JSONException e)
            {
                BDArenaGhostOver.log(TAG, "Parse error: " + e);
            }
            finally
            {
                // A body cut short leaves its output file open
                if (this.outputStream != null) this.outputStream.close();
            }
        }
        catch (IOException e)
        {
            BDArenaGhostOver.log(TAG, "Parse error: " + e);
        }
        
        return result;
    }
    
    private void parseHeader(String headerBase64) throws JSONException
    {
        // Decodes with Base64.DEFAULT and the platform charset; malformed base64 makes
        // Base64.decode throw IllegalArgumentException, which is not one of the caught types.
        String headerString = new String(Base64.decode(headerBase64, Base64.DEFAULT));
        JSONObject headerJSON = new JSONObject(headerString);
        
        // The boundaries are read first, so a missing key throws JSONException before clipData is
        // created. Every key read with a get method is required.
        this.frameBoundary = headerJSON.getString("boundary_frame");
        this.audioBoundary = headerJSON.getString("boundary_audio");
        
        this.clipData = new BDArenaGhostOverClipData();
        
        this.clipData.setVersion(headerJSON.getString("version"));
        this.clipData.setFrameWidth(headerJSON.getInt("frame_width"));
        this.clipData.setFrameHeight(headerJSON.getInt("frame_height"));
        this.clipData.setNumberOfFrames(headerJSON.getInt("number_of_frames"));
        this.clipData.setFps(headerJSON.getInt("fps"));
        this.clipData.setOrientation(headerJSON.getString("orientation"));
        this.clipData.setDuration((float)headerJSON.getDouble("duration"));
        this.clipData.setHasAudio(headerJSON.getBoolean("has_audio"));
        this.clipData.setMediaFileName(this.baseOutputFilename);
        
        // call_to_action may be absent, but each entry in it needs all of its keys.
        JSONArray callToActions = headerJSON.optJSONArray("call_to_action");
        if (callToActions == null) return;
        for (int i = 0; i < callToActions.length(); i++)
        {
            JSONObject ctaJson = callToActions.getJSONObject(i);
            
            BDArenaGhostOverCallToAction cta = new BDArenaGhostOverCallToAction();
            cta.setActionId(ctaJson.getString("action_id"));
            cta.setStartTime(ctaJson.getDouble("start_time"));
            cta.setEndTime(ctaJson.getDouble("end_time"));
            
            // The rectangle is built from x, y, width and height: x 10, y 20, width 100 and height
            // 50 give left 10, top 20, right 110 and bottom 70.
            int x0 = ctaJson.getInt("x");
            int y0 = ctaJson.getInt("y");
            int x1 = x0 + ctaJson.getInt("width");
            int y1 = y0 + ctaJson.getInt("height");
            
            Rect ctaRect = new Rect(x0, y0, x1, y1);
            cta.setPosition(ctaRect);
            
            this.clipData.addCallToAction(cta);
        }
    }
    
    private void openOutputStreamForFrame() throws IOException
    {
        // Frame n goes to <base>_frame_n.png in the media directory; FileOutputStream truncates
        // any existing file of that name.
        String filePath = BDArenaGhostOver.getMediaDirectoryPath(this.context) + "/" + this.baseOutputFilename + "_frame_"+this.currentFrameIndex+".png";
        this.outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
    }
    
    /**
     * Uses the same path as openOutputStreamForFrame, and sets the file's modification time to now
     * when it exists.
     */
    private boolean fileForFrameExists(int frame) throws IOException
    {
        boolean result = false;
        String filePath = BDArenaGhostOver.getMediaDirectoryPath(this.context) + "/" + this.baseOutputFilename + "_frame_"+frame+".png";
        
        File file = new File(filePath);
        if (file.exists())
        {
            file.setLastModified(System.currentTimeMillis());
            result = true;
        }
        
        return result;
    }
    
    private void writeDataForFrame(byte[] buffer, int offset, int count) throws IOException
    {
        if (this.outputStream == null) this.openOutputStreamForFrame();
        this.outputStream.write(buffer, offset, count);
    }
    
    /**
     * Ends the current frame: closing the file and nulling outputStream makes the next body open a
     * new file, and the index moves to the next frame.
     */
    private void saveFrame() throws IOException
    {
        this.outputStream.flush();
        this.outputStream.close();
        this.outputStream = null;
        BDArenaGhostOver.log(TAG, "Frame saved: "+this.currentFrameIndex);
        this.currentFrameIndex += 1;
    }
    
    private void openOutputStreamForAudio() throws IOException
    {
        // Audio always goes to <base>_audio.mp3, truncating any existing file.
        String filePath = BDArenaGhostOver.getMediaDirectoryPath(this.context) + "/" + this.baseOutputFilename + "_audio.mp3";
        this.outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
    }
    
    /**
     * Uses the same path as openOutputStreamForAudio and refreshes the modification time of an
     * existing file.
     */
    private boolean fileForAudioExists() throws IOException
    {
        boolean result = false;
        String filePath = BDArenaGhostOver.getMediaDirectoryPath(this.context) + "/" + this.baseOutputFilename + "_audio.mp3";
        
        File file = new File(filePath);
        if (file.exists())
        {
            file.setLastModified(System.currentTimeMillis());
            result = true;
        }
        
        return result;
    }
    
    private void writeDataForAudio(byte[] buffer, int offset, int count) throws IOException
    {
        if (this.outputStream == null) this.openOutputStreamForAudio();
        this.outputStream.write(buffer, offset, count);
    }
    
    private void saveAudio() throws IOException
    {
        this.outputStream.flush();
        this.outputStream.close();
        this.outputStream = null;
        BDArenaGhostOver.log(TAG, "Audio saved");
    }
}

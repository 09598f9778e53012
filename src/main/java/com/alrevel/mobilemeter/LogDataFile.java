package com.alrevel.mobilemeter;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class LogDataFile implements Serializable {

    private static final String TEMP_FILE_PREFIX = "temp_";
    private static final String DELETE_FILE_POSTFIX = "DEL";
    private final static String TAG = "LogDataFile";

    private ArrayList<String[]> _headerBlock;
    private ArrayList<String[]> _commentBlock;
    private ArrayList<String[]> _dataBlock;
    private File _logDataFile;
    private File _tempLogDataFile;
    private File _LogFileDirectory;

    private ArrayList<String[]> _originalFileData;

    private String logHeaderMarker;
    private String logDataMarker;
    private String logCommentaMarker;
    private boolean _needsToWriteFile = false;
    // Creates Random File Accessor to edit existing file
    private transient RandomAccessFile _fileAccessor;
    private boolean _isWriterOpen = false;
    private boolean _stopAppend = false;
    private String _logDataFileName;
    private String _logDataTempFileName;
    private String _fullLogDataFilePath;
    private String _fullTempLogDataFilePath;

    private static final String DIRECTORY_NAME = "DEFAULT_DIRECTORY";
    public String _defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+ "PredictAir" + File.separator + DIRECTORY_NAME;

    /**
     * Compared with File.length in bytes; openFile refuses a main file larger than this.
     */
    private static final int FILE_SIZE = 1000000; // single file is 1Mb

    private static final long serialVersionUID = 1L;

    /**
     * Each marker must be the whole first cell of its own line; writeFile puts it at both the
     * start and the end of its section.
     */
    public LogDataFile(String defaultPath, String logHeaderMarker, String logDataMarker, String logCommentaMarker)    {


        VelletiaActivity.logTrackingMessage("[LogDataFile] [LogDataFile] - Default Directory: " + (defaultPath != null ? defaultPath : "NULL"));

        // Set the class markers
        this.logHeaderMarker = logHeaderMarker;
        this.logDataMarker = logDataMarker;
        this.logCommentaMarker = logCommentaMarker;

        // The default path passed in is to be used as the Default path for the file
        _defaultPath = defaultPath;

        // Initialize the ArrayLists
        _headerBlock = new ArrayList<String[]>();
        _commentBlock = new ArrayList<String[]>();
        _dataBlock = new ArrayList<String[]>();

    }

    // Sets the class level string names for the file names.
    private void setLogNames(String logFileName){

        VelletiaActivity.logTrackingMessage("[LogDataFile] [setLogNames] - File Name: " + (logFileName != null ? logFileName : "NULL"));

        // valid log name set the global vars
        _logDataFileName = logFileName;
        // The temp name is the log name with temp_ in front, e.g. log.csv gives temp_log.csv.
        // deleteResidualTempFiles matches on that prefix.
        _logDataTempFileName = TEMP_FILE_PREFIX + _logDataFileName;

    }

    // Creates the log data file if it does not exist, then its temp file
    public boolean createFile(String logFileName) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [createFile] - File Name: " + (logFileName != null ? logFileName : "NULL"));

        boolean result = true;

        setLogNames(logFileName);

        // Set the base log saving directory
        String _LogFilePath = _defaultPath;
        // Create the Log Directory if it does not exist
        _LogFileDirectory = new File(_LogFilePath);

        _LogFileDirectory.mkdirs();

        // Creates the full file path
        _fullLogDataFilePath = _LogFileDirectory.getAbsolutePath() + File.separator + logFileName;

        // create a new file
        _logDataFile = new File(_fullLogDataFilePath);

        if (!_logDataFile.exists()) {
            try {
                _logDataFile.createNewFile();
            } catch (IOException e) {

                VelletiaActivity.errorTracking("There was an issue creating the log file. " + e.getMessage());

                e.printStackTrace();
                result = false;
            }
        }

        // Files that already exist are left as they are, not truncated. Unlike openFile, this does
        // not copy the main file into the temp file.
        return createTempFile(logFileName, result);

    }

    // Creates the log temp file if it does not exist
    private boolean createTempFile(String logFileName, boolean result) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [createFile] - File Name: " + (logFileName != null ? logFileName : "NULL") + " Result: " + result);


        // Creates the full file path
        _fullTempLogDataFilePath = _LogFileDirectory.getAbsolutePath() + File.separator + TEMP_FILE_PREFIX + logFileName;

        _tempLogDataFile = new File(_fullTempLogDataFilePath);

        File tempFile = new File(_fullTempLogDataFilePath);

        if (!tempFile.exists()) {
            try {
                _tempLogDataFile.createNewFile();

            } catch (IOException e) {
                VelletiaActivity.errorTracking("There was an issue creating the temp log file. " + e.getMessage());

                e.printStackTrace();
                // The result carries the main file's outcome in, so a failure creating either file
                // makes createFile return false.
                result = false;
            }
        }
        return result;

    }

    public boolean deleteResidualTempFiles() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [deleteResidualTempFiles]");


        boolean result = false;
        File myPathDir = new File(_defaultPath);
        File residualTempFile;

        if (myPathDir.exists()) {
            // Deletes every file starting with temp_ in the default directory, including unsaved
            // appends of any log there. The result is the outcome of the last delete only, and
            // false when the directory is missing or holds no temp files.
            for (String fileName : myPathDir.list()) {
                if (fileName.startsWith(TEMP_FILE_PREFIX)) {
                    // Creates the full file path
                    residualTempFile = new File(myPathDir + File.separator + fileName);
                    if (residualTempFile.exists()) {
                        result = residualTempFile.delete();
                    }
                }
            }

        }
        return result;

    }

    // Opens an existing log data file and returns a boolean based upon if it was successful ot not.
    public boolean openFile(String logFileName) throws FileSizeException {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [openFile] - File Name: " + (logFileName != null ? logFileName : "NULL"));


        boolean result = true;

        setLogNames(logFileName);

        // Creates the full file path
        _fullLogDataFilePath = _defaultPath + File.separator + _logDataFileName;
        _fullTempLogDataFilePath = _defaultPath + File.separator + _logDataTempFileName;

        _logDataFile = new File(_fullLogDataFilePath);

        File tempFile = new File(_fullTempLogDataFilePath);


        // An existing temp file is reused as it is, keeping rows appended but not saved. The main
        // file is copied only when no temp file exists.
        if (tempFile.exists()) {

            // There is already a temp file, so use that one.
            _tempLogDataFile = new File(_fullTempLogDataFilePath);

        } else {
            // create a new temp file

            _tempLogDataFile = new File(_fullTempLogDataFilePath);

            try {
                result = _tempLogDataFile.createNewFile();
                // Copy the original file data in the to temp file
                if (!copyFile(_logDataFile, _tempLogDataFile)) {
                    result = false;
                }

            } catch (IOException e) {
                VelletiaActivity.errorTracking("Had issues creating temporary log file.");
                e.printStackTrace();
                result = false;
            }
        }

        // Exactly 1,000,000 bytes still passes. The temp file already exists when this throws.
        if (_logDataFile.length() > FILE_SIZE) {
            throw new FileSizeException(_logDataFile.length());
        }

        // Get the original file data.
        _originalFileData = GetFileData();
        // populate the header, comment and data sections of the log file into the respective ArrayLists
        _headerBlock = getHeaderLogSection();
        _commentBlock = getCommentLogSection();
        _dataBlock = getDataLogSection();

        // If there is no more data then the file must of been screwed up and return a false to deal with it
        if (_originalFileData.size() <= 0) {
            result = false;
        }

        return result;
    }

    // Looks at the class level marker and pulls the section of the file and returns an ArrayList of that section.
    private ArrayList<String[]> getLogSection(String sectionMarker) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [getLogSection] - Section Header: " + (sectionMarker != null ? sectionMarker : "NULL"));


        ArrayList<String[]> sectionData;
        sectionData = new ArrayList<String[]>();

        if (_originalFileData.size() > 0) {
            boolean foundSection = false;
            for (String[] sectionSubData : _originalFileData) {

                if (foundSection && sectionSubData.length == 0) {
                    continue;
                }

                if (sectionSubData.length == 0) {
                    continue;
                }

                // A marker counts only as the whole first cell of a row. The section is the rows
                // between its first and second occurrence; without a second occurrence it runs to
                // the end of the file.
                if (sectionMarker.equals(sectionSubData[0])) {
                    if (!foundSection) {

                        Log.w(TAG, "Broke at marker " + Arrays.hashCode(sectionSubData) + " for section " + sectionMarker);
                        foundSection = true;
                    } else {
                        Log.w(TAG, "Broke at marker " + Arrays.hashCode(sectionSubData) + " for section " + sectionMarker);
                        break;
                    }
                } else {
                    if (foundSection) {
                        sectionData.add(sectionSubData);
                    }
                }
            }
        }


        if (sectionData.size() > 0) {
            // Drops the last row of the section, which is the blank line writeFile puts before the
            // closing marker. An empty line splits to [""] (length 1), so the checks above do not
            // skip it; only rows that split to an empty array, such as ",", are skipped.
            sectionData.remove(sectionData.size() - 1);
        }

        Log.w(TAG, "Returning ArrayList of size " + sectionData.size());
        return sectionData;
    }

    // Returns an ArrayList<string[]> object representing the Header Section of the file
    public ArrayList<String[]> getHeaderLogSection() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [getHeaderLogSection]");


        // A non-empty block is returned as held and is not parsed again. Only a null or empty
        // block is read from _originalFileData, so an empty section is parsed again on every call.
        if (_headerBlock == null || _headerBlock.isEmpty()) {
            _headerBlock = new ArrayList<String[]>();
            _headerBlock = getLogSection(logHeaderMarker);
        }

        return _headerBlock;

    }

    // Returns an ArrayList<string[]> object representing the Data Comment Section of the file
    public ArrayList<String[]> getCommentLogSection() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [getCommentLogSection]");


        if (_commentBlock == null || _commentBlock.isEmpty()) {
            _commentBlock = new ArrayList<String[]>();
            _commentBlock = getLogSection(logCommentaMarker);
            // With no comment section on disk, the next appendWrite or saveFile first rewrites the
            // temp file in the full layout.
            if (_commentBlock.isEmpty()) {
                _needsToWriteFile = true;
            }
        }

        return _commentBlock;

    }

    // Returns an ArrayList<string[]> object representing the Data Section of the file
    public ArrayList<String[]> getDataLogSection() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [getDataLogSection]");


        if (_dataBlock == null || _dataBlock.isEmpty()) {
            _dataBlock = new ArrayList<String[]>();
            _dataBlock = getLogSection(logDataMarker);
        }

        return _dataBlock;

    }

    public File getSaveFile() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [getSaveFile]");


        return _logDataFile;


    }

    // Each setter replaces the Log section it names and marks the file for rewriting.
    public void setHeaderLogSection(ArrayList<String[]> incomingHeaderBlock) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [setHeaderLogSection]");


        _headerBlock = incomingHeaderBlock;
        _needsToWriteFile = true;

    }

    public void setCommentLogSection(ArrayList<String[]> incomingCommentBlock) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [setCommentLogSection]");


        _commentBlock = incomingCommentBlock;
        _needsToWriteFile = true;

    }

    // This setter will cause the log classes data block to be completely overwritten with the values of the incomingDataBlock parameter.
    public void setDataLogSection(ArrayList<String[]> incomingDataBlock) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [setDataLogSection]");


        _dataBlock = incomingDataBlock;
        _needsToWriteFile = true;

    }

    // This method allows the appending of a data to the log data block.
    public void appendData(String[] incomingData) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [appendData]");


        _dataBlock.add(incomingData);
        appendWrite(incomingData);
    }


    // Writes a data row into the temp file in front of the closing data marker.
    public boolean appendWrite(String[] incomingData) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [appendWrite]");


        boolean result = false;

        //Prep Temp file for appendWrite
        if (_needsToWriteFile) {
            writeFile();
        }


        // Opens the data file to allow writing of data.
        try {
            if (_fileAccessor != null) {
                _fileAccessor.close();
            }
            _fileAccessor = new RandomAccessFile(_tempLogDataFile, "rw");
            _isWriterOpen = true;
            // Length of the file
            int fileLen = (int) _fileAccessor.length();
            // Only search for the insert position when the file has content
            if (_fileAccessor.length() > 0) {
                // sets initial offset from the end of the file
                int offset = 3;
                // sets start position to read the 1 byte
                _fileAccessor.seek(fileLen - 2);
                // creates byte array of size 1
                byte[] buf = new byte[1];
                // Read the byte before the last one
                _fileAccessor.read(buf);
                // Walk backwards until a newline is found
                while (true) {
                    if (buf[0] == (byte) 10) {
                        // Found \n, break the loop and use offset with writeBytes
                        break;
                    } else {
                        // If the scan reaches the start of the file without a newline, no row is
                        // written and false is returned.
                        if (offset > fileLen) {

                            break;
                        }
                        // Increment the offset
                        offset++;

                        // Set the new position
                        _fileAccessor.seek(fileLen - offset);

                        // Read the new position
                        _fileAccessor.read(buf);

                    }
                }

                // Writing starts on the found newline, so the new row overwrites the blank line
                // and the old closing marker, then writes both again after itself. The file then
                // ends with the marker and no line break, and the next call finds the blank line
                // at fileLen-4 the same way.
                _fileAccessor.seek(fileLen - offset);

                //if found add data to buffer at correct position
                if (buf[0] == (byte) 10) {
                    for (int i = 0; i < incomingData.length; i++) {
                        String currVal = incomingData[i];

                        //Write contents of incoming Data
                        _fileAccessor.write(currVal.getBytes(Charset.forName("UTF-8")));

                        if (i + 1 < incomingData.length) {
                            //Write Comma
                            _fileAccessor.writeBytes(",");
                        }
                    }
                    //Write new line bytes
                    _fileAccessor.writeBytes("\n\n" + logDataMarker);


                    result = true;
                }
            }

        } catch (IOException e) {


            VelletiaActivity.errorTracking("There was an issue reading/writing/seeking the log file. " + e.getMessage());

            e.printStackTrace();
        }

        return result;


    }

    public void appendStop() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [appendStop]");


        _stopAppend = true;
    }

    /**
     * Truncates the temp file and rewrites it from the three blocks: a BOM line, then each block
     * as marker line, rows, blank line and the marker again. getLogSection relies on both the
     * repeated marker and the blank line. An empty row is written as an empty line and reads back
     * as [""].
     */
    public boolean writeFile() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [writeFile]");

        // Default Return is successful
        boolean result = true;
        OutputStreamWriter tempFileOutputStrWriter = null;
        BufferedWriter buffWriter = null;


        try {
            Log.w(TAG, "opening original File at " + _fullTempLogDataFilePath);
            Log.w(TAG, "Wrote BOM Header");


            // Creates a file buffered writer and replaces the file name with it.
            tempFileOutputStrWriter = new OutputStreamWriter(new FileOutputStream(new File(_fullTempLogDataFilePath), false), Charset.forName("UTF-8").newEncoder());
            buffWriter = new BufferedWriter(tempFileOutputStrWriter);


            // write the BOM first and then the header block
            buffWriter.write("\ufeff");
            buffWriter.newLine();
            buffWriter.write(logHeaderMarker);
            buffWriter.newLine();

            Log.w(TAG, "Writing App, Probe, Sensor Data");


            for (String[] headerData : _headerBlock) {
                if (headerData.length > 0) {
                    for (int i = 0; i < headerData.length; i++) {
                        String currVal = headerData[i];
                        buffWriter.write(currVal);
                        if (i + 1 < headerData.length) {
                            buffWriter.append(",");
                        }
                    }
                }
                buffWriter.newLine();
            }

            buffWriter.newLine();
            Log.w(TAG, "Writing log Data");

            // Close the header block, then write the comment block.
            buffWriter.write(logHeaderMarker);
            buffWriter.newLine();
            buffWriter.write(logCommentaMarker);
            buffWriter.newLine();

            for (String[] commentData : _commentBlock) {
                if (commentData.length > 0) {
                    for (int i = 0; i < commentData.length; i++) {
                        String currVal = commentData[i];
                        buffWriter.write(currVal);
                        if (i + 1 < commentData.length) {
                            buffWriter.append(",");
                        }
                    }
                }
                buffWriter.newLine();
            }

            buffWriter.newLine();
            Log.w(TAG, "Writing log Data");
            // write the Data header marker
            buffWriter.write(logCommentaMarker);
            buffWriter.newLine();
            buffWriter.write(logDataMarker);
            buffWriter.newLine();
            // Load the data into the buffered stream
            for (String[] dataBlockSubData : _dataBlock) {
                if (dataBlockSubData.length > 0) {
                    for (int i = 0; i < dataBlockSubData.length; i++) {
                        String currVal = dataBlockSubData[i];
                        buffWriter.write(currVal);
                        if (i + 1 < dataBlockSubData.length) {
                            buffWriter.append(",");
                        }
                    }
                }
                buffWriter.newLine();

            }

            // Write the data block end marker
            buffWriter.newLine();
            buffWriter.write(logDataMarker);
            buffWriter.newLine();

        } catch (Exception e) {
            VelletiaActivity.errorTracking("Had issues with writing Log to file.");
            Log.e(TAG, "Error during file write: " + e.toString());
            e.printStackTrace();
            result = false;
        } finally {
            try {
                // Close the buffered writer
                if (buffWriter != null) {
                    buffWriter.close();
                }
                if (tempFileOutputStrWriter != null) {
                    tempFileOutputStrWriter.close();
                }

            } catch (IOException e) {
                VelletiaActivity.errorTracking("There was an issue closing the output or buffer writers." + e.getMessage());
                Log.e(TAG, "Error during file write: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Set the fileWriteFlag back to false for the next write.
        _needsToWriteFile = false;
        return result;
    }

    public void addLogDataHeader(String[] headerData) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [addLogDataHeader]");


        // Inserts at the front of the data block without setting _needsToWriteFile, so the row
        // reaches disk only with the next writeFile.
        _dataBlock.add(0, headerData);

    }

    public void deleteLogEntry(ArrayList<String> rowInts) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [deleteLogEntry]");


        String[] blankArray = {"", "", ""};
        for (String row : rowInts) {
            // Every listed index is set to the same blankArray instance before anything is
            // removed, so the indices stay valid while rows are marked. A non-numeric entry throws
            // NumberFormatException, an index outside the block throws IndexOutOfBoundsException,
            // and a repeated index does no harm.
            _dataBlock.set(Integer.valueOf(row), blankArray);
        }

        ArrayList<String[]> removeList = new ArrayList<String[]>();
        removeList.add(blankArray);

        // removeAll compares arrays with equals, which for arrays is identity, so only the marked
        // rows go, not other rows that hold three empty strings.
        _dataBlock.removeAll(removeList);
        _needsToWriteFile = true;

    }

    // This Method will save and close all of the objects and streams.
    public boolean saveFile() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [saveFile]");


        boolean result = true;

        if (_needsToWriteFile) {
            writeFile();
        }

        // The accessor is closed only after appendStop. _fileAccessor is transient, so it is null
        // after deserialization.
        if (_stopAppend) {
            try {
                if (_fileAccessor != null) {
                    _fileAccessor.close();
                }
                _isWriterOpen = false;
            } catch (IOException e) {
                VelletiaActivity.errorTracking("There was an issue closing the file accessor. " + e.getMessage());

                e.printStackTrace();
                result = false;
            }
        }

        File temp = new File(_fullTempLogDataFilePath);

        File oldFile = new File(_logDataFile + DELETE_FILE_POSTFIX);

        // A DEL file left from an earlier save is removed so the main file can take that name.
        if (oldFile.exists()) {
            oldFile.delete();
        }

        // The main file moves aside to its path plus DEL, e.g. /dir/log.csv becomes
        // /dir/log.csvDEL, and that file is deleted, so after the last rename the former temp file
        // is the only copy of the log.
        if (!_logDataFile.renameTo(oldFile)) {
            result = false;
        }

        // Deletes old non temp file before renaming the new saved temp file and
        // forcing it to be the main file.
        if (!oldFile.delete()) {
            result = false;
        }

        // The result of this rename is not checked. Once it succeeds, no temp_ file remains until
        // openFile or createFile makes one.
        temp.renameTo(_logDataFile);


        return result;
    }

    public boolean cancelSaveFiles() {

        // Deletes both files of the current log name. getSaveFile is null until createFile,
        // openFile or deleteFiles has run.
        return deleteFiles(getSaveFile().getName());
    }

    // Deletes both the log file and its temp_<name> file
    public boolean deleteFiles(String logFileName) {

        setLogNames(logFileName);

        boolean result = true;

        _fullLogDataFilePath = _defaultPath + File.separator + _logDataFileName;
        _fullTempLogDataFilePath = _defaultPath + File.separator + _logDataTempFileName;

        _logDataFile = new File(_fullLogDataFilePath);
        _tempLogDataFile = new File(_fullTempLogDataFilePath);

        _logDataFile.delete();

        // Only the temp file's deletion decides the result; the main file's is ignored.
        result = _tempLogDataFile.delete();

        return result;
    }

    // This method will open the original file and parse the information into an array and return it as an arrayList<String[]>
    private ArrayList<String[]> GetFileData() {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [GetFileData]");

        // Sets the base for the resulting Array
        Log.w(TAG, "entered function");

        ArrayList<String[]> resultFileData = new ArrayList<String[]>();
        String strLine = "";

        // If the file does not exist there is nothing to read in, so just return the empty array
        if (_logDataFile.exists()) {
            Log.w(TAG, "file exists");

            FileInputStream fIn = null;
            InputStreamReader isr = null;
            BufferedReader myReader = null;

            try {
                // read the contents of the file into a buffered reader
                fIn = new FileInputStream(_logDataFile);
                isr = new InputStreamReader(fIn, "utf8");
                myReader = new BufferedReader(isr, 8192);

                while ((strLine = myReader.readLine()) != null) {

                    // Turn every line in the file into an array with a delimeter of commas.
                    resultFileData.add(strLine.split(","));
                }

            } catch (FileNotFoundException fnfe) {
                VelletiaActivity.errorTracking("Had issues with opening log data file: " + _logDataFile);
                fnfe.printStackTrace();

            } catch (UnsupportedEncodingException uee) {
                VelletiaActivity.errorTracking("Unsupported Encoding: utf8 for temp log file: " + fIn);
                uee.printStackTrace();

            } catch (IOException e) {
                VelletiaActivity.errorTracking("Issue reading temp log file: " + fIn);
                Log.e(TAG, "Error reading in temp log file!");
                e.printStackTrace();

            } finally {
                try {
                    // If the reader was open then close it.
                    if (myReader != null) {
                        myReader.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (fIn != null) {
                        fIn.close();
                    }
                } catch (IOException e) {

                    VelletiaActivity.errorTracking("There was an issue closing the readers. " + e.getMessage());

                    e.printStackTrace();
                }
            }
        }

        return resultFileData;

    }

    // Copies the contents of one file into another, overwriting the destination.
    private boolean copyFile(File toBeCopied, File pasteHere) {

        VelletiaActivity.logTrackingMessage("[LogDataFile] [copyFile] - Source File: " + (toBeCopied != null ? toBeCopied.getName() : "NULL") + " Destination File: " + (pasteHere != null ? pasteHere.getName() : "NULL"));

        boolean result = true;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(toBeCopied);
            // The destination is truncated before copying, so a failed copy can leave it partly
            // written.
            out = new FileOutputStream(pasteHere, false);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            VelletiaActivity.errorTracking("The source or destination files could not be found. " + e.getMessage());
            Log.w(TAG, "The source or destination files could not be found. " + e.getMessage());
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            VelletiaActivity.errorTracking("There was an issue reading/writing from/to the file. " + e.getMessage());
            Log.w(TAG, "There was an issue reading/writing from/to the file. " + e.getMessage());
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            VelletiaActivity.errorTracking("There was an issue copying the file. " + e.getMessage());
            Log.w(TAG, "There was an issue copying the file. " + e.getMessage());
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                VelletiaActivity.errorTracking("There was an issue closing the readers. " + e.getMessage());
                Log.w(TAG, "There was an issue closing the readers. " + e.getMessage());
                e.printStackTrace();
            }
        }

        return result;
    }

}

/*
 * Wraps page-file content for storage and reads it back, checking the token before every save or
 * read. Save accepts only a stream that PageFileBase reports as healthy. When the stream is at
 * most DefaultMaxPageMemorySize bytes, Save writes a self-encoded copy; otherwise it writes a raw
 * copy. The GetPageContent overloads reverse this by peeking at the heading: a stream that starts
 * with it goes straight to PageFileBase, and any other stream is read fully, self-decoded in
 * memory and then parsed. PageFileBase gets its key service from the token's server key file when
 * there is one, else from keyService.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.AppDomain;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Exceptions;
import torlaDex.Utility.FileMode;
import torlaDex.Utility.FileStream;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.NFile;
import torlaDex.Utility.SeekOrigin;
import torlaDex.Utility.Stream;
import torlaDex.Utility.TokenInfo;
import torlaDex.Utility.string;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/// <summary>
/// Interface of PageFile.
/// </summary>
public class PageFile
{
    /**
     * Leaves tokenInfo null, so SetTokenInfo must be called before Save or any GetPageContent,
     * since each of them calls isTokenInfoValid on it.
     */
    public PageFile()
    {
        tokenInfo = null;
        keyService = null;

        // Stores the 20 MB threshold in the shared AppDomain data only when no value is stored
        // yet, so an existing setting is kept; Save still compares against the field, not the
        // stored value.
        String s = AppDomain.CurrentDomain.GetData("DefaultMaxPageMemorySize");
        if (string.IsNullOrEmpty(s))
            AppDomain.CurrentDomain.SetData("DefaultMaxPageMemorySize", String.valueOf(DefaultMaxPageMemorySize));
    }

    public PageFile(TokenInfo pTokenInfo) throws Exception
    {
        tokenInfo = pTokenInfo;
        // SetTokenInfo also builds keyService when the token has no server key file; it
        // dereferences the token, so a null pTokenInfo fails here.
        SetTokenInfo(pTokenInfo);
        String s = AppDomain.CurrentDomain.GetData("DefaultMaxPageMemorySize");
        if (string.IsNullOrEmpty(s))
            AppDomain.CurrentDomain.SetData("DefaultMaxPageMemorySize", String.valueOf(DefaultMaxPageMemorySize));
    }
    
    /**
     * Thrown by Save and the GetPageContent methods when the token fails its validity check.
     */
    public static class PageFileException extends Exception
    {
    	public PageFileException()
    	{
    		super();
    	}

    	public PageFileException(String message)
    	{
    		super(message);
    	}

    	public PageFileException(String message, Exception inner)
    	{
    		super(message, inner);
    	}
    }
    
    private TokenInfo tokenInfo;
        
    /// <summary>
    /// Set TokenInfo.
    /// </summary>
    /// <param name="pTokenInfo">An instance of TokenInfo.</param>
    public void SetTokenInfo(TokenInfo pTokenInfo) throws Exception
    {
        tokenInfo = pTokenInfo;
        // Later code picks one key source: the server key file when present, otherwise the
        // KeyService built here from ServerKey; when a key file exists, keyService keeps its
        // previous value.
        if (tokenInfo.GetServerKeyFile == null)
            keyService = new KeyService(tokenInfo.ServerKey);
    }

    /**
     * Save and each GetPageContent overload call this, directly or through the Stream overload,
     * before reading any data.
     */
    private boolean isTokenInfoValid()
    {
        return tokenInfo.isValid();
    }
    
    /// <summary>
    /// Create a page file.
    /// </summary>
    /// <param name="source">
    /// The source stream includes contents to be encode within a page file. The source stream is moved back 
    /// to its initial position before continuing.
    /// </param>
    /// <param name="pTargetPath">
    /// The target path for saving the page file.    
    /// </param>
    public void Save(Stream source, String pTargetPath) throws Exception
    {        
    	if (string.IsNullOrEmpty(pTargetPath))
            throw new Exceptions.ArgumentException("target can not be null or empty.");            

        if (!isTokenInfoValid())
            throw new PageFileException("Token is invalid.");            
        
        // Only bytes from this position on are treated as the page file, and the stream is rewound
        // here after the health check and again before the raw copy.
        long sourcePosition = source.Position;
        
        // Test to decide wether the input stream is a PageFile.
        {
            // This PageFileBase only validates; it is closed in finally whether the check passes
            // or throws, and a failed check rejects the save.
            PageFileBase pfb = null;
            try
            {
                pfb = new PageFileBase();
                if (tokenInfo.GetServerKeyFile != null)
                    pfb.SetKeyFileService(tokenInfo.GetServerKeyFile);
                else
                    pfb.SetSvcFileService(keyService);
                if (!pfb.IsFileHealthy(source, source.Length - sourcePosition))
                    throw new Exceptions.ArgumentException("source is not a PageFile or corrupted.");
            }
            finally
            {
                if (pfb != null)
                    pfb.Close();
            }
        }
        
        // The health check may have moved the stream, so the read below must start from the saved
        // position again.
        source.Seek(sourcePosition, SeekOrigin.Begin);                        
        
        // Compared with the whole stream length, including any bytes before sourcePosition; for
        // example, a 30 MB stream skips this branch and is copied raw below.
        if (source.Length <= DefaultMaxPageMemorySize)
        {
            // Reads from sourcePosition to the end into one buffer; the int cast holds because the
            // remainder is at most 20971520 bytes here.
            byte[] buf = new byte[(int)(source.Length - sourcePosition)];
            source.Read(buf, 0, buf.length);
            Coding.SelfEncode(buf);
            // Writes the encoded bytes only when they do not begin with the page-file heading,
            // because GetPageContent would take such bytes for a raw page file; that case falls
            // through to the raw copy.
            if (!CommonUtil.ByteEqual(Constant.PageFileHeadingSTART, buf, Constant.PageFileHeadingSTART.length))
            {
            	FileStream fs = null;
            	try
            	{
            		fs = NFile.Create(pTargetPath);
            		fs.Write(buf, 0, buf.length);
            		fs.Flush();
            	}
            	finally
            	{
            		if (fs != null)
            			fs.Close();
            	}            	
                // Skips the raw copy, since the target already holds the encoded form.
                return;
            }            
        }        
        // Reached for large streams or when the encoded bytes start with the heading; the copy
        // writes the page file unchanged, and GetPageContent recognises it by its heading.
        source.Seek(sourcePosition, SeekOrigin.Begin);
        FileStream fs2 = null;
        try
        {
        	fs2 = NFile.Create(pTargetPath);
        	CommonUtil.StreamFullCopy(source, fs2);
        	fs2.Flush();
        }
        finally
        {
        	if (fs2 != null)
        		fs2.close();
        }        
    }

    /**
     * 20 × 1024 × 1024 = 20971520 bytes; as an instance field initializer it is set before any
     * constructor body runs, so the constructors can store it.
     */
    private final int DefaultMaxPageMemorySize = 20 * 1024 * 1024;    //  20 MB

    /// <summary>
    /// Get content from a page file.
    /// </summary>
    /// <param name="pSourcePath">Path of source page file</param>
    /// <returns>Contents retrieved from specified page file.</returns>
    public byte[] GetPageContent(String pSourcePath) throws Exception
    {
    	if (string.IsNullOrEmpty(pSourcePath))
            throw new Exceptions.ArgumentException("pSourcePath can not be null or empty.");

        if (!isTokenInfoValid())
            throw new PageFileException("Token is invalid.");
        
        FileStream fs = null;
        try
        {
        	// The file stays open only while the Stream overload parses it; finally closes it
        	// after the return value is computed, and also on failure.
        	fs = NFile.Open(pSourcePath, FileMode.Open);
        	return GetPageContent(fs);
        }
        finally
        {
        	if (fs != null)
        		fs.Close();
        }
    }

    /// <summary>
    /// Get content from a page file.
    /// </summary>
    /// <param name="pByteSource">A byte array includes whole content of input page file.</param>
    /// <returns>Contents retrieved from specified page file.</returns>
    public InputStream GetPageContent(byte[] pByteSource) throws Exception
    {
    	// Wraps the array as a stream and returns the decoded content as a new in-memory input
    	// stream; the token check happens in the Stream overload.
    	MemoryStream stream = new MemoryStream(pByteSource, true);
        byte[] buf = GetPageContent(stream);
        return new ByteArrayInputStream(buf);
    }

    /// <summary>
    /// Get content from a page file.
    /// </summary>
    /// <param name="pSourceStream">
    /// Stream of page file to be handled. 
    /// </param>
    /// <returns>Contents retrieved from specified page file.</returns>
    public byte[] GetPageContent(Stream pSourceStream) throws Exception
    {
    	if (pSourceStream == null)
            throw new Exceptions.ArgumentNullException("pSourceStream");

        if (!isTokenInfoValid())
            throw new PageFileException("Token is invalid.");
        
        // Detection reads exactly the heading's length and rewinds, so PageFileBase.Open sees the
        // stream from the original position.
        long sourcePosition = pSourceStream.Position;

        byte[] signature = new byte[Constant.PageFileHeadingSTART.length];
        pSourceStream.Read(signature, 0, signature.length);
        pSourceStream.Seek(sourcePosition, SeekOrigin.Begin);
        
        // A stream starting with the heading is a raw page file as Save copies it; anything else
        // is taken to be the self-encoded form from Save's in-memory branch.
        if (CommonUtil.ByteEqual(signature, Constant.PageFileHeadingSTART, signature.length))
        {
            PageFileBase pfb = null;
            try
            {
            	pfb = new PageFileBase();
            	if (tokenInfo.GetServerKeyFile != null)
            		pfb.SetKeyFileService(tokenInfo.GetServerKeyFile);
            	else
            		pfb.SetSvcFileService(keyService);
            	// The return value from GetPageContentByMemory is produced before finally closes
            	// PageFileBase.
            	pfb.Open(pSourceStream);
                return pfb.GetPageContentByMemory();
            }
            finally
            {
            	if (pfb != null)
            		pfb.Close();
            }
        }
        else
        {
            // Reads the whole remainder into memory and reverses the encoding on that buffer; the
            // int cast requires the remainder to fit in an int.
            byte[] buf = new byte[(int)(pSourceStream.Length - sourcePosition)];
            pSourceStream.Read(buf, 0, buf.length);
            Coding.SelfDecode(buf);
            MemoryStream ms = null;
            try
            {
            	ms = new MemoryStream(buf);
                // The nested finally blocks close PageFileBase first and then the MemoryStream, in
                // reverse order of opening.
                PageFileBase pfb = null;
                try
                {
                	pfb = new PageFileBase();
                	if (tokenInfo.GetServerKeyFile != null)
                		pfb.SetKeyFileService(tokenInfo.GetServerKeyFile);
                	else
                		pfb.SetSvcFileService(keyService);
                	pfb.Open(ms);
                    return pfb.GetPageContentByMemory();
                }
                finally
                {
                    if (pfb != null)
                    	pfb.close();
                }
            }
            finally
            {
                if (ms != null)
                	ms.Close();
            }
        }
    }

    /// <summary>
    /// Get content from a page file.
    /// </summary>
    /// <param name="pSourcePath">Path of source page file</param>
    /// <param name="pTargetPath">Path of target file for contents retrieved from specified page file.</param>

    public void GetPageContent(String pSourcePath, String pTargetPath) throws Exception
    {
    	if (string.IsNullOrEmpty(pSourcePath))
            throw new Exceptions.ArgumentException("pSourcePath can not be null or empty.");
        if (string.IsNullOrEmpty(pTargetPath))
            throw new Exceptions.ArgumentException("pTargetPath can not be null or empty.");

        if (!isTokenInfoValid())
            throw new PageFileException("Token is invalid.");
        
        FileStream fs = null;
        try
        {
        	// Delegates to the Stream overload, which repeats the token check; the file is closed
        	// whether that call succeeds or throws.
        	fs = NFile.Open(pSourcePath, FileMode.Open);
        	GetPageContent(fs, pTargetPath);
        }
        finally
        {
        	if (fs != null)
        		fs.close();
        }
    }

    /// <summary>
    /// Get content from a page file.
    /// </summary>
    /// <param name="pSourceStream">
    /// Stream of page file to be handled. 
    /// </param>
    /// <param name="pTargetPath">Path of target file for contents retrieved from specified page file.</param>

    public void GetPageContent(Stream pSourceStream, String pTargetPath) throws Exception
    {
        if (pSourceStream == null)
            throw new Exceptions.ArgumentNullException("pSourceStream");            
        if (string.IsNullOrEmpty(pTargetPath))
            throw new Exceptions.ArgumentException("pTargetPath can not be null or empty.");
        
        if (!isTokenInfoValid())
            throw new PageFileException("Token is invalid.");
        
        // Uses the same heading peek and rewind as the byte-returning Stream overload, but
        // PageFileBase writes the content to pTargetPath instead of returning it.
        long sourcePosition = pSourceStream.Position;
        byte[] signature = new byte[Constant.PageFileHeadingSTART.length];
        pSourceStream.Read(signature, 0, signature.length);
        pSourceStream.Seek(sourcePosition, SeekOrigin.Begin);
        if (CommonUtil.ByteEqual(signature, Constant.PageFileHeadingSTART, signature.length))
        {            
            PageFileBase pfb = null;
            try
            {
            	pfb = new PageFileBase();
            	if (tokenInfo.GetServerKeyFile != null)
            		pfb.SetKeyFileService(tokenInfo.GetServerKeyFile);
            	else
            		pfb.SetSvcFileService(keyService);
            	pfb.Open(pSourceStream);
                pfb.GetPageContentByFile(pTargetPath);
            }
            finally
            {
            	if (pfb != null)
            		pfb.Close();
            }
        }
        else
        {
            // Decodes an in-memory copy as the byte-returning overload does, then PageFileBase
            // writes from the decoded buffer.
            byte[] buf = new byte[(int)(pSourceStream.Length - sourcePosition)];
            pSourceStream.Read(buf, 0, buf.length);
            Coding.SelfDecode(buf);
            MemoryStream ms = null;
            try
            {
            	ms = new MemoryStream(buf);
                PageFileBase pfb = null;
                try
                {
                	pfb = new PageFileBase();
                	if (tokenInfo.GetServerKeyFile != null)
                		pfb.SetKeyFileService(tokenInfo.GetServerKeyFile);
                	else
                		pfb.SetSvcFileService(keyService);
                	pfb.Open(ms);
                    pfb.GetPageContentByFile(pTargetPath);
                }
                finally
                {
                    if (pfb != null)
                    	pfb.Close();
                }
            }
            finally
            {
                if (ms != null)
                	ms.Close();
            }            
        }                
    }

    /**
     * Built by SetTokenInfo only when the token has no server key file, and given to PageFileBase
     * only in that case.
     */
    private KeyService keyService;    
}

/*
 * Reads and writes a tagged binary file format in which every field is a 16-byte header (an 8-byte
 * serial block, a 4-byte field code and a 4-byte length) followed by that many value bytes.
 * Opening checks a start marker supplied by the subclass and captures the serial. It then passes
 * each field code to a table of parser callbacks until the HeadingEnd field stops the loop; the
 * base class handles Dummy, FileEnd, Version, HeadingEnd and Jump and rejects every other code, so
 * subclasses override the parsers they accept. Writing a heading goes start marker, fresh serial
 * plus Version, subclass body, then HeadingEnd, all through writeField. Stream, scratch buffers,
 * serial, recorded positions and open/dispose flags are shared instance state; close() resets them
 * so the object can be opened again.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.Array;
import torlaDex.Utility.BitConverter;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.DateTime;
import torlaDex.Utility.Encoding;
import torlaDex.Utility.FileAccess;
import torlaDex.Utility.FileInfo;
import torlaDex.Utility.FileMode;
import torlaDex.Utility.FileShare;
import torlaDex.Utility.FileStream;
import torlaDex.Utility.NFile;
import torlaDex.Utility.SeekOrigin;
import torlaDex.Utility.Stream;
import torlaDex.Utility.TraceLevel;
import torlaDex.Utility.TraceLog;
import torlaDex.Utility.uint;
import torlaDex.Utility.ulong;

import java.io.Closeable;
import java.io.IOException;

/**
 * 文件存储格式所定义的字段，和各个字段对应的操作等。
 * SVC的基类
 */
abstract class SvcFile implements Closeable
{
    // 文件通用的头尾标记
    protected static byte[] ReservedFIELD=new byte[]{ 0, 0, 0, 0};         
    /**
     * Each field array holds its code in the first of its four bytes, and that code is also the
     * field's index in parsingField. Adding a field therefore needs a new array, a parser entry at
     * the same index and a larger TotalFieldNUMBER. The int CODE constants repeat the first byte
     * for use in messages and in GetAllPossibleEndFields.
     */
    protected static final int ReservedFieldCODE = 0;
    protected static byte[] DummyFIELD=new byte[]{ 1, 0, 0, 0};
    protected static byte[] FileEndFIELD=new byte[]{ 2, 0, 0, 0};
    /**
     * FileEnd is the field whose parser records appendPosition and sets isReadFileEnd.
     */
    protected static final int FileEndFieldCODE = 2;
    /**
     * VersionINFO is written into each new heading and is also the highest version string
     * parsingVersionFIELD accepts, compared as text.
     */
    protected static byte[] VersionFIELD=new byte[]{ 3, 0, 0, 0};          protected static  String VersionINFO = "SVCV10";
    protected static byte[] SystemSerialNoFIELD=new byte[]{ 4, 0, 0, 0};
    protected static byte[] CodingInitialVectorFIELD=new byte[]{ 5, 0, 0, 0};

    // 页相关信息
    protected static byte[] DocumentIDFIELD=new byte[]{ 6, 0, 0, 0};
    protected static byte[] PageContentEncodeChecksumFIELD=new byte[]{ 7, 0, 0, 0};
    protected static byte[] PageEncodeContentFIELD=new byte[]{ 8, 0, 0, 0};
    protected static byte[] PageEncodeContentMD5FIELD=new byte[]{ 9, 0, 0, 0};
    protected static byte[] CodingInitialVectorMD5FIELD=new byte[]{ 10, 0, 0, 0};
    protected static byte[] CodingInitialVectorChecksumFIELD=new byte[]{ 11, 0, 0, 0};
    protected static byte[] PageContentEncodeFlagFIELD=new byte[]{ 12, 0, 0, 0};
    protected static byte[] PageContentAttributeFIELD=new byte[]{ 13, 0, 0, 0};
    protected static byte[] DocumentPageNumberFIELD=new byte[]{ 14, 0, 0, 0};
    protected static byte[] PageContentMD5FIELD=new byte[]{ 15, 0, 0, 0};
    protected static byte[] PageFileNameFIELD=new byte[]{ 16, 0, 0, 0};
    protected static byte[] PageContentFIELD=new byte[]{ 17, 0, 0, 0};
    protected static byte[] MaxPageNumberFIELD=new byte[]{ 18, 0, 0, 0};
    protected static byte[] TotalPageNumberFIELD=new byte[]{ 19, 0, 0, 0};
    protected static byte[] DocumentPageStartFIELD=new byte[]{ 20, 0, 0, 0};
    protected static byte[] DocumentPageEndFIELD=new byte[]{ 21, 0, 0, 0};
    protected static byte[] PageOffsetFIELD=new byte[]{ 22, 0, 0, 0};
    protected static byte[] DocumentPageFileLengthFIELD=new byte[]{ 23, 0, 0, 0};
    protected static byte[] IsPageFileFIELD=new byte[]{ 24, 0, 0, 0};
    /**
     * Code 25 is the only field whose parser sets isReadHeadingEnd, so it is what ends the
     * readHeadingInfo loop.
     */
    protected static byte[] HeadingEndFIELD=new byte[]{ 25, 0, 0, 0};      protected static final int HeadingEndFieldCODE = 25;

    // 压缩
    protected static byte[] TotalShrinkInfoNumberFIELD=new byte[]{ 26, 0, 0, 0};
    protected static byte[] ContentLengthFIELD=new byte[]{ 27, 0, 0, 0};
    protected static byte[] ShrinkedContentFIELD=new byte[]{ 28, 0, 0, 0};
    protected static byte[] ShrinkInfoStartFIELD=new byte[]{ 29, 0, 0, 0};
    protected static byte[] ShrinkInfoEndFIELD=new byte[]{ 30, 0, 0, 0};
    protected static byte[] ShrinkInfoStartPositionFIELD=new byte[]{ 31, 0, 0, 0};
    protected static byte[] ShrinkInfoLengthFIELD=new byte[]{ 32, 0, 0, 0};
    protected static byte[] ShrinkInfoValueFIELD=new byte[]{ 33, 0, 0, 0};

    // 包相关信息
    protected static byte[] TotalPackageNumberFIELD=new byte[]{ 34, 0, 0, 0};
    protected static byte[] TimestampFIELD=new byte[]{ 35, 0, 0, 0};
    protected static byte[] IrPackageFIELD=new byte[]{ 36, 0, 0, 0};

    protected static byte[] TotalCellNumberFIELD=new byte[]{ 37, 0, 0, 0};
    protected static byte[] CellFIELD=new byte[]{ 38, 0, 0, 0};
    protected static byte[] ServerNameFIELD=new byte[]{ 39, 0, 0, 0};
    protected static byte[] GeneralBytesFIELD=new byte[]{ 40, 0, 0, 0};
    protected static byte[] JumpFIELD=new byte[]{ 41, 0, 0, 0};
    protected static byte[] KeyServiceFileSSNFIELD=new byte[]{ 42, 0, 0, 0};
    protected static byte[] PackageIdFIELD=new byte[]{ 43, 0, 0, 0};
    protected static byte[] PackFileNoFIELD=new byte[]{ 44, 0, 0, 0};
    protected static byte[] DocFileFIELD=new byte[]{ 45, 0, 0, 0};
    protected static byte[] StatusFIELD=new byte[]{ 46, 0, 0, 0};
    protected static byte[] DocClassIdFIELD=new byte[]{ 47, 0, 0, 0};
    protected static byte[] SubPackageListFIELD=new byte[]{ 48, 0, 0, 0};
    protected static byte[] StartDocIdFIELD=new byte[]{ 49, 0, 0, 0};
    protected static byte[] EndDocIdFIELD=new byte[]{ 50, 0, 0, 0};
    protected static byte[] DocMapFIELD=new byte[]{ 51, 0, 0, 0};
    protected static byte[] AddressTableFIELD=new byte[]{ 52, 0, 0, 0};
    protected static byte[] SubPackageIdFIELD=new byte[]{ 53, 0, 0, 0};
    protected static byte[] IrServiceModeFIELD=new byte[]{ 54, 0, 0, 0};
    protected static byte[] PageContentSHA256FIELD=new byte[]{ 55, 0, 0, 0};

    // AES256相关
    protected static byte[] PageAES256EncodeContentFIELD=new byte[]{ 56, 0, 0, 0};
    protected static byte[] PageContentLengthFIELD=new byte[]{ 57, 0, 0, 0};
 
    /**
     * Upper bound used by both getFieldCode methods: codes 0 to 57 pass, matching the 58 entries
     * of parsingField. Raising it without adding entries would let a code pass the check and then
     * index past the table.
     */
    protected int TotalFieldNUMBER = 58;
    /**
     * 8 serial bytes read by getFieldCode, plus 4 code bytes, plus 4 length bytes gives 16.
     * Parsers subtract it from the position just after the length to get back to the start of the
     * field header.
     */
    protected static final int fieldHeadLength = 16;
    /**
     * A field written by writeField(byte[]) takes the 16-byte header plus the 8 bytes of
     * longBuffer, giving 24.
     */
    protected static final int NoneValueFieldLength = 24;
    protected static final int MD5FieldLength = 32;

    /**
     * SVC文件头标记
     */
    protected abstract byte[] getHeadingSTART();
     
    public SvcFile()
    {
        // The parser table is built before initialObject. Each callback calls through the captured
        // reference at parse time, so subclass overrides of parsingXxxFIELD are the ones that run.
        baseConstructor(this);
        initialObject();
    }

    /**
     * Dispatch table indexed by field code; readHeadingInfo calls parsingField[code].parser() for
     * each field it meets.
     */
    protected IFieldParser parsingField[];
    protected void baseConstructor(final SvcFile me)
    {
        // The order here must match the field codes exactly: entry 0 is Reserved, entry 25 is
        // HeadingEnd, entry 41 is Jump and entry 57 is PageContentLength.
        parsingField = new IFieldParser[]{

                new IFieldParser(){
                    public void parser() throws Exception{
                        // Code 0 is never a legal field; its parser always throws.
                        me.parsingReservedFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDummyFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingFileEndFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingVersionFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingSystemSerialNoFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingCodingInitialVectorFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocumentIDFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentEncodeChecksumFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageEncodeContentFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageEncodeContentMD5FIELD();
                    }
                },
 
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingCodingInitialVectorMD5FIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingCodingInitialVectorChecksumFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentEncodeFlagFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentAttributeFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocumentPageNumberFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentMD5FIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageFileNameFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentFIELD();
                    }
                },
 
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingMaxPageNumberFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingTotalPageNumberFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocumentPageStartFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocumentPageEndFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageOffsetFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocumentPageFileLengthFIELD();
                    }
                },
 
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingIsPageFileFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        // Index 25 ends heading parsing by way of parsingHeadingEndFIELD.
                        me.parsingHeadingEndFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingTotalShrinkInfoNumberFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingContentLengthFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkedContentFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkInfoStartFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkInfoEndFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkInfoStartPositionFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkInfoLengthFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingShrinkInfoValueFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingTotalPackageNumberFIELD();
                    }
                },
 
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingTimestampFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingIrPackageFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingTotalCellNumberFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingCellFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingServerNameFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingGeneralBytesFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        // Index 41 moves the stream to an offset stored in the field instead of
                        // continuing sequentially.
                        me.parsingJumpFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingKeyServiceFileSSNFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPackageIdFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPackFileNoFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocFileFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingStatusFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocClassIdFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingSubPackageListFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingStartDocIdFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingEndDocIdFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingDocMapFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingAddressTableFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingSubPackageIdFIELD();
                    }
                },
                    
                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingIrServiceModeFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageContentSHA256FIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        me.parsingPageAES256EncodeContentFIELD();
                    }
                },

                new IFieldParser(){
                    public void parser() throws Exception{
                        // Last entry, index 57; the table length (58) must stay equal to
                        // TotalFieldNUMBER.
                        me.parsingPageContentLengthFIELD();
                    }
                },

        };
    }

    /**
     * 初始化私有对象变量
     */
    protected void initialObject()
    {
        // Resets the per-open state only. isReadOnly, the disposed flag, the serial bytes and the
        // parser table keep their values across close and reopen.
        isReadFileEnd = false;
        isReadHeadingEnd = false;
        isOpened = false;
        myPosition = 0;
        appendPosition = 0;
        headingEndPosition = 0;
        isStreamFromOutside = false;
        filePath = "";
        fileStream = null;
    }
 
    /**
     * 检查文件是否打开
     */
    public boolean IsOpened()
    {
        return isOpened;
    }
 
    /**
     * 强制更新到磁盘
     */
    public void Flush()
    {
        // Needs an open stream, since fileStream is null before Open and after close. A
        // caller-supplied stream is flushed too.
        fileStream.Flush();
    }

    /**
     * Empty when the file was opened from a Stream instead of a path.
     */
    protected String filePath;
    /**
     * 文件路径
     */
    public String FilePath()
    {
        return filePath;
    }

    /**
     * 文件是否为只读
     */
    public boolean IsReadOnly()
    {
        // Only Open(String) updates this; the default is true, and the three-argument Open leaves
        // it unchanged.
        return isReadOnly;
    }

    /**
     * Scratch buffers shared by every read and write helper. A value read into them is valid only
     * until the next helper call overwrites it.
     */
    protected byte[] singleByteBuffer = new byte[1];
    protected byte[] intBuffer = new byte[4];
    protected byte[] longBuffer = new byte[8];
    /**
     * 12 bytes are read here when the start marker is checked; only the marker's own length is
     * compared.
     */
    protected byte[] fieldBuffer = new byte[12];
    /**
     * Every field header must begin with these bytes. They are captured from the stream on open,
     * or regenerated in writeHeadingStartFields when writing.
     */
    protected byte[] internalSystemSerialNo = new byte[Constant.SystemSerialNumberByteLength];
    protected boolean isOpened = false;
    protected boolean isReadOnly = true;
    protected boolean isReadFileEnd = false;
    protected boolean isReadHeadingEnd = false;
    /**
     * When true, close() leaves the stream open because the caller owns it.
     */
    protected boolean isStreamFromOutside = false;
    /**
     * Stream offset at which the file began; Jump targets are relative to it.
     */
    protected long myPosition = 0;
    /**
     * Start of the FileEnd field header, set when that field is parsed.
     */
    protected long appendPosition = 0;
    /**
     * Start of the HeadingEnd field header, set when that field is parsed.
     */
    protected long headingEndPosition = 0;
    protected Stream fileStream;

    /**
     * 写入文件的头信息
     */
    protected void writeHeadingInfo() throws Exception
    {
        // Order matters: the start marker and serial must come first, and HeadingEnd last, because
        // readHeadingInfo checks the marker and then loops until HeadingEnd.
        writeHeadingStartFields();
        writeHeadingBody();
        writeHeadingEndnOthers();
    }

    /**
     * 写入文件的头信息的第一部分，用getHeadingSTART()的字节来标识
     */
    protected void writeHeadingStartFields() throws Exception
    {
        // The marker is written raw, without serial, code or length, and readHeadingInfo compares
        // it the same raw way.
        fileStream.Write(getHeadingSTART(), 0, getHeadingSTART().length);
        // The serial must be set before any writeField call, because every field header begins
        // with it.
        CommonUtil.ByteCopy(SsnUtil.GetNewFileSSN(),internalSystemSerialNo,Constant.SystemSerialNumberByteLength);
        // The Version field carries VersionINFO encoded with Encoding.Unicode, which
        // parsingVersionFIELD decodes with the same encoding.
        writeField(VersionFIELD, Encoding.Unicode.GetBytes(VersionINFO));
    }

    /**
     * 写入调用者提供的文件头信息（注意，无Field传入，无法用writeField做字段写入，要自己准备Field数据写入）
     */
    protected abstract void writeHeadingBody() throws Exception;

    /**
     * 写入文件的头信息的最后一部分，用HeadingEndFIELD的字节来标识
     */
    protected void writeHeadingEndnOthers() throws Exception
    {
        // HeadingEnd carries no meaningful value, so the value-less overload is used.
        writeField(HeadingEndFIELD);
    }

    /**
     * 写入没有值的字段
     */
    protected void writeField(byte[] pField) throws Exception
    {
        // Header part one: the serial, then the 4-byte code array as given.
        fileStream.Write(internalSystemSerialNo, 0, Constant.SystemSerialNumberByteLength);
        fileStream.Write(pField, 0, pField.length);
          
        // A value-less field still declares a length of 8 and writes whatever longBuffer currently
        // holds. Readers such as parsingHeadingEndFIELD skip those bytes by length.
        fileStream.Write(BitConverter.GetBytes(longBuffer.length), 0, 4);
        fileStream.Write(longBuffer, 0, longBuffer.length);
    }

    /**
     * 写入有字段值
     */
    protected void writeField(byte[] pField, byte[] pValue) throws Exception
    {
        // Same header layout as the value-less overload, but the length prefix is the real value
        // size, so an empty pValue gives length 0 and no value bytes.
        fileStream.Write(internalSystemSerialNo, 0, Constant.SystemSerialNumberByteLength);
        fileStream.Write(pField, 0, pField.length);
          
        fileStream.Write(BitConverter.GetBytes(pValue.length), 0, 4);
        fileStream.Write(pValue, 0, pValue.length);
    }

    /**
     * 读取文件的头信息
     */
    public void Open(Stream pStream) throws Exception
    {
        // A second Open without close() is refused, so the current stream is never replaced
        // silently.
        if (isOpened) throw new FileAlreadyOpenedException();
         
        // Reading starts at the stream's current position, which lets a file embedded inside a
        // larger stream be opened.
        fileStream = pStream;
        filePath = "";
        // Kept as the base for Jump offsets; for example, with a start position of 4096 a Jump
        // value of 100 lands at 4096 + 100 = 4196.
        myPosition = pStream.Position;
        // Marks the stream as caller-owned, so close() will not close it.
        isStreamFromOutside = true;
         
        // 读取头信息
        readHeadingInfo();
        // Set only after the whole heading parsed; if readHeadingInfo throws, the object stays
        // unopened, but fileStream already points at the caller's stream.
        isOpened = true;
    }

    /**
     * 读取文件的头信息
     */
    public void Open(String pFilePath) throws Exception
    {
        if (isOpened) throw new FileAlreadyOpenedException();

        // The file's read-only attribute decides the access mode: a read-only file is opened with
        // Read, anything else with ReadWrite.
        FileInfo fi = new FileInfo(pFilePath);
        FileAccess fa= FileAccess.ReadWrite;
        if (fi.IsReadOnly)
        {
            isReadOnly = true;
            fa= FileAccess.Read; 
        }
        else
        {
            isReadOnly = false;
        }
        // Opens with FileShare.None, so no other opener may share the file while this object holds
        // it.
        Open(pFilePath, fa, FileShare.None);
    }

    /**
     * 读取文件的头信息
     */
    public void Open(String pFilePath, FileAccess pFileAccess, FileShare pFileShare) throws Exception
    {
        if (isOpened) throw new FileAlreadyOpenedException();

        try
        {
            // A file opened from a path starts at offset 0, so Jump offsets are absolute.
            myPosition = 0;
            isStreamFromOutside = false;
            filePath = pFilePath;
            // FileMode.Open requires the file to exist already.
            fileStream = NFile.Open(pFilePath, FileMode.Open, pFileAccess, pFileShare);

            // 读取头信息
            readHeadingInfo();
            // Reached only when the heading parsed completely.
            isOpened = true;
        }
        catch(Exception e)
        {
            // On any failure the stream this method opened is closed and cleared before the
            // exception is rethrown, leaving the object ready for another Open.
            isOpened = false;
            if (fileStream != null)
            {
                fileStream.Close();
                fileStream = null;
            }
            throw e;
        }
    }

    /**
     * 获得这个文件类型中所有能做为EndField的字段代码
     */
    protected abstract int[] GetAllPossibleEndFields();

    /**
     * Any failure while opening or checking (missing file, read error) is logged and reported as
     * false instead of thrown.
     */
    public boolean IsFileHealthy(String pFilePath) throws Exception
    {
        FileStream fs = null;
        try
        {
            try
            {
                // Opened read-only with FileShare.Read, so the check can run beside other readers.
                fs = NFile.Open(pFilePath, FileMode.Open,
                    FileAccess.Read, FileShare.Read);
                // The whole file length is the span to validate, counted from position 0.
                return IsFileHealthy(fs, fs.Length);
            }
            finally
            {
                if(fs!=null){
                    fs.close();
                }
            }
        }
        catch (Exception ex)
        {
            TraceLog.WriteLine(TraceLevel.Error, "IsFileHealthy(" + pFilePath + ") : " + ex.toString());
        }
        return false;
    }

    /**
     * 检查文件是否健康
     */
    public boolean IsFileHealthy(Stream pStream, long pFileLength) throws Exception
    {
        // Fails at once if the claimed span runs past the stream; for example, position 100 with
        // length 500 on a 550-byte stream fails because 600 > 550.
        if ((pStream.Position + pFileLength) > pStream.Length) return false;
        int fieldCode = 0;
        long thePosition = pStream.Position;
        try
        {
            // Same marker check as readHeadingInfo: 12 bytes are read and only the marker's length
            // is compared.
            pStream.Read(fieldBuffer, 0, fieldBuffer.length);
            if (!CommonUtil.ByteEqual(fieldBuffer ,getHeadingSTART(), getHeadingSTART().length))
            {
                pStream.Position = thePosition;
                return false;
            }

            // The serial is copied from the first field header, then the stream steps back so
            // getFieldCode re-reads that header in full.
            pStream.Read(longBuffer, 0, longBuffer.length);
            CommonUtil.ByteCopy(longBuffer, internalSystemSerialNo, Constant.SystemSerialNumberByteLength);
            pStream.Seek(pStream.Position - Constant.SystemSerialNumberByteLength, SeekOrigin.Begin);
            // Walks field headers only, skipping each value by its length without calling any
            // parser, until the span is reached or passed.
            while (pStream.Position < thePosition + pFileLength)
            {
                fieldCode = getFieldCode(pStream);
                // getFieldCode has already rejected codes outside 0 to TotalFieldNUMBER-1 by
                // throwing, which the catch below turns into false.
                if (fieldCode < TotalFieldNUMBER)
                {
                    // A length that runs past the span either makes the seek fail (caught below)
                    // or leaves the position beyond the limit, so the exact-match check below
                    // fails.
                    pStream.Seek(getFieldLength(pStream), SeekOrigin.Current);
                }
                else
                {
                    pStream.Position = thePosition;
                    return false;
                }
            }
            // Healthy means the last field ends exactly at the span end and its code is one the
            // subclass lists as a valid end; for example, a span ending right after a HeadingEnd
            // field passes only if 25 is listed.
            if ( (pStream.Position == thePosition + pFileLength) && Array.Exists(GetAllPossibleEndFields(), fieldCode))
            {
                pStream.Position = thePosition;
                return true;
            }
            pStream.Position = thePosition;
            return false;
        }
        catch (Exception e)
        {
            // Every outcome restores the starting position, so the check does not disturb a
            // caller's stream.
            pStream.Position = thePosition;
            return false;
        }
        catch (Throwable t)
        {
            // Only Errors reach here, since Exceptions are caught above; the position is restored
            // before they propagate.
            pStream.Position = thePosition;
            throw t;
        }
    }

    /**
     * 读取文件的头部信息
     */
    protected void readHeadingInfo() throws Exception
    {
        TraceLog.WriteLine(TraceLevel.Info, "readHeadingInfo : " + BitConverter.ToString(getHeadingSTART()) + "(" + filePath +")");
        // Cleared first because the loop below runs until a HeadingEnd field sets it.
        isReadHeadingEnd = false;
        fileStream.Read(fieldBuffer, 0, fieldBuffer.length);
        // A wrong marker stops parsing before any field is read.
        if (!CommonUtil.ByteEqual(fieldBuffer,getHeadingSTART(), getHeadingSTART().length))
        {
            throw new FileSignatureErrorException();
        }

        // The first field's header supplies the serial that every later header must repeat.
        fileStream.Read(longBuffer, 0, longBuffer.length);
        CommonUtil.ByteCopy(longBuffer, internalSystemSerialNo, Constant.SystemSerialNumberByteLength);
        // Steps back by the serial length so getFieldCode reads the first header from its start.
        fileStream.Seek(fileStream.Position - Constant.SystemSerialNumberByteLength, SeekOrigin.Begin);
        while (!isReadHeadingEnd)
        {
           // getFieldCode keeps the code within 0 to TotalFieldNUMBER-1, so the index stays inside
           // the 58-entry table. Any parser that throws ends the open with that exception.
           parsingField[getFieldCode()].parser();
        }
    }

    /**
     * 处理 Reserved字段的值
     */
    protected void parsingReservedFIELD() throws Exception
    {
        // Code 0 is never valid in a file, so meeting it is treated as a format error.
        throw new FieldCodeErrorException(""+ReservedFieldCODE);
    }

    /**
     * 处理 Dummy字段的值
     */
    protected void parsingDummyFIELD() throws Exception
    {
        // Dummy fields are padding: their value is skipped after a bounds check.
        int len = getFieldLength();
        // A length beyond the end of the stream is rejected before seeking.
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Skip bytes(" + len + ") DummyField(Position=" + fileStream.Position + ")");
        }
        fileStream.Seek(len, SeekOrigin.Current);
    }

    /**
     * 处理 FileEnd字段的值
     */
    protected void parsingFileEndFIELD() throws Exception
    {
        int len = getFieldLength();
        // After the 16 header bytes the position is past the length, so subtracting gives the
        // header start; for example, a header at 1000 leaves the position at 1016 and
        // appendPosition at 1000.
        appendPosition = fileStream.Position - fieldHeadLength;
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Skip bytes(" + len + ") FileEndField(Position=" + fileStream.Position + ")");
        }
        fileStream.Seek(len, SeekOrigin.Current);
        // Only flags the end; the heading loop itself continues until HeadingEnd.
        isReadFileEnd = true;
    }

    /**
     * 处理 Version字段的值
     */
    protected void parsingVersionFIELD() throws Exception
    {
        int len = getFieldLength();
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Read bytes(" + len + ") VersionField(Position=" + fileStream.Position + ")");
        }
        // The bounds check above keeps a corrupt length from allocating more than the stream still
        // holds.
        byte[] pbuf = new byte[len];
        if (fileStream.Read(pbuf, 0,pbuf.length) < pbuf.length)
        {
            throw new UnexpectedEndOfFileException("Read bytes(" + pbuf.length + ") VersionField(Position=" + fileStream.Position + ")");
        }
        String s = Encoding.Unicode.GetString(pbuf,0,pbuf.length);
        // Compared as strings, so "SVCV11" is rejected because it sorts after "SVCV10", while
        // "SVCV10" or anything sorting before it passes.
        if (s.compareTo(VersionINFO)>0)
        {
            throw new Exception("Error! Version(" + s + ") is not supported.");
        }
    }

    /**
     * 处理 SystemSerialNo字段的值
     */
    protected void parsingSystemSerialNoFIELD() throws Exception
    {
        // Codes 4 to 57 throw by default with their number as the message; a subclass that expects
        // a field must override its parser.
        throw new FieldCodeErrorException(""+4);
    }

    /**
     * 处理 CodingInitialVector字段的值
     */
    protected void parsingCodingInitialVectorFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+5);
    }

    /**
     * 处理 DocumentID字段的值
     */
    protected void parsingDocumentIDFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+6);
    }

    /**
     * 处理 PageContentEncodeChecksum字段的值
     */
    protected void parsingPageContentEncodeChecksumFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+7);
    }

    /**
     * 处理 PageEncodeContent字段的值
     */
    protected void parsingPageEncodeContentFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+8);
    }

    /**
     * 处理 PageEncodeContentMD5字段的值
     */
    protected void parsingPageEncodeContentMD5FIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+9);
    }

    /**
     * 处理 CodingInitialVectorMD5字段的值
     */
    protected void parsingCodingInitialVectorMD5FIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+10);
    }
 
    /**
     * 处理 CodingInitialVectorChecksum字段的值
     */
    protected void parsingCodingInitialVectorChecksumFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+11);
    }

    /**
     * 处理 PageContentEncodeFlag字段的值
     */
    protected void parsingPageContentEncodeFlagFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+12);
    }

    /**
     * 处理 PageContentAttribute字段的值
     */
    protected void parsingPageContentAttributeFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+13);
    }

    /**
     * 处理 DocumentPageNumber字段的值
     */
    protected void parsingDocumentPageNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+14);
    }

    /**
     * 处理 PageContentMD5字段的值
     */
    protected void parsingPageContentMD5FIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+15);
    }

    /**
     * 处理 PageFileName字段的值
     */
    protected void parsingPageFileNameFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+16);
    }

    /**
     * 处理 PageContent字段的值
     */
    protected void parsingPageContentFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+17);
    }

    /**
     * 处理 MaxPageNumber字段的值
     */
    protected void parsingMaxPageNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+18);
    }

    /**
     * 处理 TotalPageNumber字段的值
     */
    protected void parsingTotalPageNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+19);
    }

    /**
     * 处理 DocumentPageStart字段的值
     */
    protected void parsingDocumentPageStartFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+20);
    }

    /**
     * 处理 DocumentPageEnd字段的值
     */
    protected void parsingDocumentPageEndFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+21);
    }

    /**
     * 处理 PageOffset字段的值
     */
    protected void parsingPageOffsetFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+22);
    }

    /**
     * 处理 DocumentPageFileLength字段的值
     */
    protected void parsingDocumentPageFileLengthFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+23);
    }

    /**
     * 处理 IsPageFile字段的值
     */
    protected void parsingIsPageFileFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+24);
    }

    /**
     * 处理 HeadingEnd字段的值
     */
    protected void parsingHeadingEndFIELD() throws Exception
    {
        // Same header arithmetic as FileEnd: headingEndPosition ends up at the first byte of the
        // HeadingEnd field header.
        int len = getFieldLength();
        headingEndPosition = fileStream.Position - fieldHeadLength;
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Skip bytes(" + len + ") HeadingEndField(Position=" + fileStream.Position + ")");
        }
        fileStream.Seek(len, SeekOrigin.Current);
        // Setting this ends the readHeadingInfo loop after the value has been skipped.
        isReadHeadingEnd = true;
    }

    /**
     * 处理 TotalShrinkInfoNumber字段的值
     */
    protected void parsingTotalShrinkInfoNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+26);
    }

    /**
     * 处理 ContentLength字段的值
     */
    protected void parsingContentLengthFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+27);
    }

    /**
     * 处理 ShrinkedContent字段的值
     */
    protected void parsingShrinkedContentFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+28);
    }

    /**
     * 处理 ShrinkInfoStart字段的值
     */
    protected void parsingShrinkInfoStartFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+29);
    }

    /**
     * 处理 ShrinkInfoEnd字段的值
     */
    protected void parsingShrinkInfoEndFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+30);
    }

    /**
     * 处理 ShrinkInfoStartPosition字段的值
     */
    protected void parsingShrinkInfoStartPositionFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+31);
    }

    /**
     * 处理 ShrinkInfoLength字段的值
     */
    protected void parsingShrinkInfoLengthFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+32);
    }

    /**
     * 处理 ShrinkInfoValue字段的值
     */
    protected void parsingShrinkInfoValueFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+33);
    }

    /**
     * 处理 TotalPackageNumber字段的值
     */
    protected void parsingTotalPackageNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+34);
    }

    /**
     * 处理 Timestamp字段的值
     */
    protected void parsingTimestampFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+35);
    }

    /**
     * 处理 IrPackage字段的值
     */
    protected void parsingIrPackageFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+36);
    }

    /**
     * 处理 TotalCellNumber字段的值
     */
    protected void parsingTotalCellNumberFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+37);
    }

    /**
     * 处理 Cell字段的值
     */
    protected void parsingCellFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+38);
    }

    /**
     * 处理 ServerName字段的值
     */
    protected void parsingServerNameFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+39);
    }

    /**
     * 处理 GeneralBytes字段的值
     */
    protected void parsingGeneralBytesFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+40);
    }

    /**
     * 处理 Jump字段的值
     */
    protected void parsingJumpFIELD() throws Exception
    {
        // The value must be an 8-byte long (checked by getLongFieldValue) and is relative to
        // myPosition, the offset where the file began.
        long jumpTo = getLongFieldValue() + myPosition;
        // A target at or before the stream end is accepted; for example, with length 5000, a
        // target of 5000 passes and 5001 throws.
        if (jumpTo > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Jump to(" + jumpTo + ") Field(File Length=" + fileStream.Length + ")");
        }
        // An absolute seek, so parsing continues at the target and whatever lies between is never
        // read.
        fileStream.Seek(jumpTo, SeekOrigin.Begin);
    }

    /**
     * 处理 KeyServiceFileSSN字段的值
     */
    protected void parsingKeyServiceFileSSNFIELD() throws Exception
    {
        // Unlike the other codes, the message here is the literal text "42".
        throw new FieldCodeErrorException("42");
    }

    /**
     * 处理 PackageId字段的值
     */
    protected void parsingPackageIdFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+43);
    }

    /**
     * 处理 PackFileNo字段的值
     */
    protected void parsingPackFileNoFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+44);
    }

    /**
     * 处理 DocFile字段的值
     */
    protected void parsingDocFileFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+45);
    }

    /**
     * 处理 Status字段的值
     */
    protected void parsingStatusFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+46);
    }

    /**
     * 处理 DocClassId字段的值
     */
    protected void parsingDocClassIdFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+47);
    }

    /**
     * 处理 SubPackageList字段的值
     */
    protected void parsingSubPackageListFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+48);
    }

    /**
     * 处理 StartDocId字段的值
     */
    protected void parsingStartDocIdFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+49);
    }

    /**
     * 处理 EndDocId字段的值
     */
    protected void parsingEndDocIdFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+50);
    }

    /**
     * 处理 DocMap字段的值
     */
    protected void parsingDocMapFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+51);
    }

    /**
     * 处理 AddressTable字段的值
     */
    protected void parsingAddressTableFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+52);
    }

    /**
     * 处理 SubPackageId字段的值
     */
    protected void parsingSubPackageIdFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+53);
    }

    /**
     * 处理 IrServiceMode字段的值
     */
    protected void parsingIrServiceModeFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+54);
    }

    /**
     * 处理 PageContentSHA256 字段的值
     */
    protected void parsingPageContentSHA256FIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+55);
    }

    /**
     * 处理 PageAES256EncodeContent 字段的值
     */
    protected void parsingPageAES256EncodeContentFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+56);
    }

    /**
     * 处理 PageContentLength字段的值
     */
    protected void parsingPageContentLengthFIELD() throws Exception
    {
        throw new FieldCodeErrorException(""+57);
    }

    /**
     * 跳过当前字段的值
     */
    protected void skipBytesFieldValue() throws Exception
    {
        // A helper for subclass parsers that accept a field but do not need its value; it consumes
        // the length and the value.
        int len = getFieldLength();
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException("Skip bytes(" + len + ") Field(Position=" + fileStream.Position + ")");
        }
        fileStream.Seek(len, SeekOrigin.Current);
    }

    /**
     * 读取byte类型字段的值
     */
    protected byte getByteFieldValue() throws Exception
    {
        // Every fixed-size getter reads the length first and demands the exact size. On a mismatch
        // it throws after consuming only the 4 length bytes.
        if (getFieldLength() != 1) throw new FieldLengthErrorException();

        if (fileStream.Read(singleByteBuffer, 0, 1) < 1)
        {
            throw new UnexpectedEndOfFileException("Read byte Field");
        }
        return singleByteBuffer[0];
    }

    /**
     * 读取byte[]类型字段的值
     */
    protected byte[] getBytesFieldValue() throws Exception
    {
        // Length 0 is allowed and returns an empty array.
        int len = getFieldLength();
        // Checking against the stream length first means a corrupt length larger than the
        // remaining data fails before the buffer is allocated.
        if (len + fileStream.Position > fileStream.Length)
        {
            throw new UnexpectedEndOfFileException();
        }
        byte[] pbuf = new byte[len];
        // A short read is treated as truncation, not retried.
        if (fileStream.Read(pbuf, 0, len) != len)
        {
            throw new UnexpectedEndOfFileException("Read bytes(" + len + ") Field(Position=" + fileStream.Position + ")");
        }
        return pbuf;
    }

    /**
     * 读取boolean类型字段的值
     */
    protected boolean getBooleanFieldValue() throws Exception
    {
        // A boolean is stored as exactly one byte and converted with BitConverter.ToBoolean.
        if (getFieldLength() != 1) throw new FieldLengthErrorException();

        if (fileStream.Read(singleByteBuffer, 0, 1) < 1)
        {
            throw new UnexpectedEndOfFileException("Read bool Field");
        }
        return BitConverter.ToBoolean(singleByteBuffer, 0);
    }

    /**
     * 读取int类型字段的值
     */
    protected int getIntegerFieldValue() throws Exception
    {
        // The value is 4 bytes converted with BitConverter.ToInt32.
        if (getFieldLength() != 4) throw new FieldLengthErrorException();
        if (fileStream.Read(intBuffer, 0, 4) < 4)
        {
            throw new UnexpectedEndOfFileException("Read int Field(Position=" + fileStream.Position + ")");
        }
        return BitConverter.ToInt32(intBuffer, 0);
    }

    /**
     * 读取int类型字段的值
     */
    protected int getIntegerFieldValue(long[] pPosition) throws Exception
    {

        if (getFieldLength() != 4) throw new FieldLengthErrorException();
        // Reports through the one-element array the offset of the 4 value bytes, taken after the
        // length and before the read.
        pPosition[0] = fileStream.Position;
        if (fileStream.Read(intBuffer, 0, 4) < 4)
        {
            throw new UnexpectedEndOfFileException("Read int Field(Position=" + fileStream.Position + ")");
        }
        return BitConverter.ToInt32(intBuffer, 0);
    }

    /**
     * 读取uint类型字段的值
     */
    protected uint getUnsignIntegerFieldValue() throws Exception
    {
        // The same 4-byte layout as an int, but converted to the unsigned wrapper.
        if (getFieldLength() != 4) throw new FieldLengthErrorException();
        if (fileStream.Read(intBuffer, 0, 4) < 4)
        {
            throw new UnexpectedEndOfFileException("Read unit Field(Position=" + fileStream.Position + ")");
        }
        return BitConverter.ToUInt32(intBuffer, 0);
    }

    /**
     * 读取long类型字段的值
     */
    protected long getLongFieldValue() throws Exception
    {
        // Used by parsingJumpFIELD; the 8 bytes are converted with BitConverter.ToInt64.
        if (getFieldLength() != 8) throw new FieldLengthErrorException();
        if (fileStream.Read(longBuffer, 0, 8) < 8)
        {
            throw new UnexpectedEndOfFileException("Read long Field(Position=" + fileStream.Position + ")");
        }
        return BitConverter.ToInt64(longBuffer, 0);
    }

    /**
     * 读取ulong类型字段的值
     */
    protected ulong getULongFieldValue() throws Exception
    {
        // The same 8-byte layout as long, converted with ToUInt64.
        if (getFieldLength() != 8) throw new FieldLengthErrorException();
        if (fileStream.Read(longBuffer, 0, 8) < 8)
        {
            throw new UnexpectedEndOfFileException("Read ulong Field(Position=" + fileStream.Position + ")");
        }
        return BitConverter.ToUInt64(longBuffer, 0);
    }

    /**
     * 读取DateTime类型字段的值
     */
    protected DateTime getDateTimeFieldValue() throws Exception
    {
        if (getFieldLength() != 8) throw new FieldLengthErrorException();
        if (fileStream.Read(longBuffer, 0, 8) < 8)
        {
            throw new UnexpectedEndOfFileException("Read DateTime Field(Position=" + fileStream.Position + ")");
        }
        // The 8 bytes are read as a long and passed to DateTime.FromBinary.
        return DateTime.FromBinary(BitConverter.ToInt64(longBuffer, 0));
    }

    /**
     * 读取DateTime类型字段的值
     */
    protected DateTime getDateTimeFieldValue(long[] pPosition) throws Exception
    {
        if (getFieldLength() != 8) throw new FieldLengthErrorException();

        // Records the offset of the 8 value bytes in pPosition[0], in the same way as the int
        // overload.
        pPosition[0] = fileStream.Position;
        if (fileStream.Read(longBuffer, 0, 8) < 8)
        {
            throw new UnexpectedEndOfFileException("Read DateTime Field(Position=" + fileStream.Position + ")");
        }
        return DateTime.FromBinary(BitConverter.ToInt64(longBuffer, 0));
    }

    /**
     * 读取字段长度
     */
    private int getFieldLength(Stream pStream) throws Exception
    {
        // A variant that reads from a given stream, used only by IsFileHealthy; its error text
        // still reports fileStream's position.
        if (pStream.Read(intBuffer, 0, 4) < 4)
        {
            throw new UnexpectedEndOfFileException("Read Field Length(Position=" + fileStream.Position + ")");
        }
        int len = BitConverter.ToInt32(intBuffer, 0);
        // Negative lengths are rejected; zero is allowed and means an empty value.
        if (len < 0)
        {
            throw new FieldLengthErrorException("Field Length = " + len);
        }
        return len;
    }

    /**
     * 读取字段长度
     */
    protected int getFieldLength() throws Exception
    {
        // Reads the 4-byte length that follows the code; getFieldCode must have run first, or
        // these bytes belong to another part of the header.
        if (fileStream.Read(intBuffer, 0, 4) < 4)
        {
            throw new UnexpectedEndOfFileException("Read Field Length(Position=" + fileStream.Position + ")");
        }
        int len = BitConverter.ToInt32(intBuffer, 0);
        if (len < 0)
        {
            throw new FieldLengthErrorException("Field Length = " + len);
        }
        return len;
    }

    /**
     * 读取字段代码
     */
    private int getFieldCode(Stream pStream) throws Exception
    {
        // 系列号
        if (pStream.Read(longBuffer, 0, longBuffer.length) < 8)
        {
            throw new UnexpectedEndOfFileException("Read Internal SSN(Position=" + fileStream.Position + ")");
        }
        // Compares the serial length of the 8 bytes just read; a field carrying another serial is
        // a format error.
        if (!CommonUtil.ByteEqual(longBuffer, internalSystemSerialNo, internalSystemSerialNo.length))
        {
            throw new FieldFormatErrorException("InternalSSN");
        }

        // 字段代码
        if (pStream.Read(intBuffer, 0, intBuffer.length) < 4)
        {
            throw new UnexpectedEndOfFileException("Read Field Code(Position=" + fileStream.Position + ")");
        }
        int x = BitConverter.ToInt32(intBuffer, 0);
        // This range check is what keeps parsingField indexing in bounds; for example, code 58 or
        // -1 throws here.
        if (x < 0 || x >= TotalFieldNUMBER)
        {
            throw new FieldFormatErrorException("Field Code = "+x);
        }
        return x;
    }

    /**
     * 读取字段代码
     */
    protected int getFieldCode() throws Exception
    {
        // 系列号
        if (fileStream.Read(longBuffer, 0, longBuffer.length) < 8)
        {
            throw new UnexpectedEndOfFileException("Read Internal SSN(Position=" + fileStream.Position + ")");
        }
        // The stream must be positioned at a header start; reading mid-value almost always fails
        // this serial comparison.
        if (!CommonUtil.ByteEqual(longBuffer, internalSystemSerialNo, internalSystemSerialNo.length))
        {
            throw new FieldFormatErrorException("InternalSSN");
        }

        // 字段代码
        if (fileStream.Read(intBuffer, 0, intBuffer.length) < 4)
        {
            throw new UnexpectedEndOfFileException("Read Field Code(Position=" + fileStream.Position + ")");
        }
        int x = BitConverter.ToInt32(intBuffer, 0);
        // Same bounds as the Stream overload: 0 to TotalFieldNUMBER-1.
        if (x < 0 || x >= TotalFieldNUMBER)
        {
            throw new FieldFormatErrorException("Field Code = "+x);
        }
        TraceLog.WriteLine(TraceLevel.Verbose, "Read Field Code = " + x);
        return x;
    }

    /**
     * Alias for close() with a broader throws clause.
     */
    public void Close() throws Exception
    {
        close();
    }
    /**
     *关闭文件IO等
     */
    @Override
    public void close() throws IOException
    {
        // Only a stream this object opened is flushed and closed; a caller-supplied stream stays
        // open and is only dropped by initialObject below.
        if (!isStreamFromOutside)
        {
            if (fileStream != null)
            {
                fileStream.Flush();
                fileStream.Close();
                fileStream = null;
            }
        }
        // Resets the per-open flags and clears fileStream, so the Dispose call below never touches
        // the stream and only runs the hooks.
        initialObject();
        // Runs disposeManagedResource and disposeUnmanagedResource once for this close.
        Dispose( true );
        // Reset so that a later close, after reopening, runs the dispose hooks again.
        disposed = false;
    }

    // 指定此方法为重载方法 
    // 供子类进行自定义的资源释放和其它清理操作 
    protected void disposeManagedResource()
    {
    }

    // 指定此方法为重载方法 
    // 供子类进行非托管资源的释放  
    protected void disposeUnmanagedResource()
    {
    }

    /**
     * True once the hooks have run; Dispose does nothing further until close() clears it.
     */
    private boolean disposed = false;

    /**
     * Runs full disposal once: the owned stream plus both hooks. Later calls do nothing until
     * close() resets the flag.
     */
    public void Dispose()
    {
        Dispose( true );
    }

    private void Dispose(boolean disposing)
    {
        if ( !this.disposed )
        {
            // The stream and the managed hook are handled only for an explicit call, not from
            // finalize.
            if ( disposing )
            {
                //清理托管资源
                if (fileStream != null && !isStreamFromOutside)
                {
                    // A caller-supplied stream is never disposed here.
                    fileStream.Dispose();
                    fileStream = null;
                }

                this.disposeManagedResource();
            }

            // 让类型自已实现释放资源
            this.disposeUnmanagedResource();
            // Set even when disposing is false, so a finalizer run after Dispose does nothing.
            this.disposed = true;
        }
    }

    /**
     * Runs only the unmanaged hook, and only while disposed is false, which includes objects left
     * closed by close().
     */
    @Override
    public void finalize()
    {
        Dispose(false);
    }

    /**
     * 系统序列号无效异常
     */
    public static class InvalidSystemSerialNoException extends Exception
    {
        public InvalidSystemSerialNoException()
        {
        }

        public InvalidSystemSerialNoException(String message)
        {
            super(message);
        }

        public InvalidSystemSerialNoException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 客户指定的系列号为空异常
     */
    public static class CustomSystemSerialNoNullException extends Exception
    {
        public CustomSystemSerialNoNullException()
        {
        }

        public CustomSystemSerialNoNullException(String message)
        {
            super(message);
        }

        public CustomSystemSerialNoNullException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 字段发生错误异常
     */
    public static class FieldFormatErrorException extends Exception
    {
        public FieldFormatErrorException()
        {
        }

        public FieldFormatErrorException(String message)
        {
            super(message);
        }

        public FieldFormatErrorException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 字段代码无法识别异常
     */
    public static class FieldCodeErrorException extends Exception
    {
        public FieldCodeErrorException()
        {
        }

        /**
         * The base parsers throw this with the field code as text, for example "17" for
         * PageContent.
         */
        public FieldCodeErrorException(String message)
        {
            super(message);
        }

        public FieldCodeErrorException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 该文件无效异常
     */
    public static class FileSignatureErrorException extends Exception
    {
        public FileSignatureErrorException()
        {
        }

        /**
         * Thrown by readHeadingInfo when the leading bytes do not match getHeadingSTART().
         */
        public FileSignatureErrorException(String message)
        {
            super(message);
        }

        public FileSignatureErrorException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 该文件格式错误异常
     */
    public static class FileFormatErrorException extends Exception
    {
        public FileFormatErrorException()
        {
        }

        public FileFormatErrorException(String message)
        {
            super(message);
        }

        public FileFormatErrorException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 文件已经存在异常
     */
    public static class FileAlreadyExistException extends Exception
    {
        public FileAlreadyExistException()
        {
        }

        public FileAlreadyExistException(String message)
        {
            super(message);
        }

        public FileAlreadyExistException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 意外的文件末端异常
     */
    public static class UnexpectedEndOfFileException extends Exception
    {
        public UnexpectedEndOfFileException()
        {
        }

        /**
         * Thrown on short reads and on lengths or Jump targets that run past the stream end.
         */
        public UnexpectedEndOfFileException(String message)
        {
            super(message);
        }

        public UnexpectedEndOfFileException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 字段长度异常
     */
    public static class FieldLengthErrorException extends Exception
    {
        public FieldLengthErrorException()
        {
        }

        /**
         * Thrown for negative lengths and for fixed-size getters that find an unexpected length.
         */
        public FieldLengthErrorException(String message)
        {
            super(message);
        }

        public FieldLengthErrorException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 文件已经打开异常
     */
    public static class FileAlreadyOpenedException extends Exception
    {
        public FileAlreadyOpenedException()
        {
        }

        /**
         * Thrown by every Open overload when isOpened is already true.
         */
        public FileAlreadyOpenedException(String message)
        {
            super(message);
        }

        public FileAlreadyOpenedException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 文件的流尚未打开异常
     */
    public static class FileIsNotOpenedException extends Exception
    {
        public FileIsNotOpenedException()
        {
        }

        public FileIsNotOpenedException(String message)
        {
            super(message);
        }

        public FileIsNotOpenedException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 包文件没有找到异常
     */
    public static class PackFileNotFoundException extends Exception
    {
        public PackFileNotFoundException()
        {
        }

        public PackFileNotFoundException(String message)
        {
            super(message);
        }

        public PackFileNotFoundException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 系统未处于服务模式下
     */
    public static class NotInServiceModeException extends Exception
    {
        public NotInServiceModeException()
        {
        }

        public NotInServiceModeException(String message)
        {
            super(message);
        }

        public NotInServiceModeException(String message, Exception inner)
        {
            super(message, inner);
        }
    }

    /**
     * 写入缓存已经满了
     */
    public static class WriteCacheFullException extends Exception
    {
        public WriteCacheFullException()
        {
        }

        public WriteCacheFullException(String message)
        {
            super(message);
        }

        public WriteCacheFullException(String message, Exception inner)
        {
            super(message, inner);
        }
    }
}

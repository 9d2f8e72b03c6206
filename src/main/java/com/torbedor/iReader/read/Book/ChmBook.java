/*
 * Opens a CHM archive and serves its contents to a WebView through the local HTTP server, with
 * this object registered as the request handler. open() parses the archive, builds the chapter
 * list from the extracted HHC contents file or else from the parser's topics, then posts message
 * 401 carrying the start position. serveResource answers each request from the archive and
 * prepends a script tag to HTML pages so they load an auto-scroll script. Progress, bookmarks and
 * chapter lookup use the WebView's current URL with the parser or server prefix removed; URLs
 * containing "://" are treated as external and get no bookmark or position. Search, TTS, ideas,
 * highlight colours and layout calls are empty or return false or 0.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Core.Class.ReadPosition;
import com.torbedor.iReader.tools.LOG;

import chm.ChapterList;
import chm.ChmChapter;
import chm.ChmParser;
import chm.ChmResource;
import localserver.HttpResponseWriter;
import localserver.LocalServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChmBook extends BaseBook {
    public ChapterList chapters=new ChapterList();
    public ChmParser chmParser=new ChmParser();
    /**
     * Absolute URL of the start page computed in open().
     */
    String currentPosition;
    protected ChmBook( String filePath) {
		super(filePath);
		bookItem.mType=3;
		// Registered at construction so requests reaching the local server are answered by
		// serveResource.
		LocalServer.getInstance().setRequestHandler(this,0);
	}

	@Override
	public boolean supportsTts() {
		return false;
	}

	/**
	 * True only when the HHC file was both present and extracted, which decides how loadChm builds
	 * chapters.
	 */
	boolean hasHhcFile;
	@Override
	public void loadChm() throws IOException{
		String hhcfilename=PATH.getHHCFilePathName(bookItem.mFile);
		chmParser.open( bookItem.mFile,PATH.getCacheDir());
		if(!(chmParser.parse()||chmParser.parseFallback(false))) 
			throw new IOException("Read Fail");
		 
		if(bookItem.mCharset==null){
			bookItem.mCharset=chmParser.getCharset();
		}
		if(chmParser.hasHhc()){//hhc文件
			 hasHhcFile=chmParser.extractHhc(hhcfilename);
		}
		if(chmParser.hasHhc()&&hasHhcFile){
			chapters.parseHhc(hhcfilename, chmParser.getCharset());
		 }else{//topics 分析目录
			chmParser.buildTopics(chapters.getChapters());
		}
	}
	 
	@Override
	public void close() {
		if(chapters!=null)  chapters.clear();
		if(chmParser!=null) {LOG.E("LOG","CHM CLOSE");chmParser.close();}
		super.close();
	}

	@Override
	public void refreshLayout() {
	}

	@Override
	public int getCatalogSize() {
		return 0;
	}

	@Override
	public void addIdea(LocalIdeaBean idea) {
	}

	@Override
	public void updateIdea(LocalIdeaBean idea, String username) {
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public void releaseLayout() {
	}

	@Override
	public int open() {
		notifyState(400);
        try{
        	loadChm();
		
        }catch(Exception e){
        	LOG.e(e);
        	notifyState(402);
        	return -1;
        }
        // An empty or null saved position resolves to the archive's home page.
        currentPosition=toAbsoluteUrl(bookItem.mReadPosition);
        ReadPosition pos=new ReadPosition();
        pos.url = currentPosition;
        pos.offsetX=bookItem.mReadOffsetX;
        pos.offsetY=bookItem.mReadOffsetY;
		openedBookType=3;
		
		Message msg=new Message();
		msg.what=401;
		msg.obj=pos;
		sendMessage(msg);
    	return 1;
        
	}
	/**
	 * initialize() starts a timer that scrolls the window by 1 pixel every 60 ms, and sc() clears
	 * it.
	 */
	private static String SCROLL_SCRIPT=
			"var currentpos, timer; \r\n"+
			" function initialize() {\r\n" +" " +
					"timer = setInterval(\"scrollwindow()\", 60); }\r\n "+
					" function sc() {\r\n clearInterval(timer);\r\n }\r\n "+
					" function scrollwindow() {\r\n  window.scrollBy(0, 1);\r\n   }\r\n";
    /**
     * Prepended to every HTML response so the page requests the script served from the in-memory
     * string.
     */
    private static String SCROLL_SCRIPT_TAG="<script src='ZHANGYUEscroll.js'></script>";
    /**
     * Last HTML resource served.
     */
    ChmResource currentFile;
	@Override
	public synchronized boolean serveResource(OutputStream stream, String url,int offset,int count)
			throws IOException {
		// Decoded first, so both the script-path check and the archive lookup see the plain path.
		url=Uri.decode(url);
		ChmResource r=chmParser.findResource(url);
		// The script path is answered from SCROLL_SCRIPT whatever the archive lookup returned.
		if("/ZHANGYUEscroll.js".equals(url)){
			byte[] data=SCROLL_SCRIPT.getBytes(chmParser.getCharset());
			HttpResponseWriter.writeHeader(stream,data.length,"application/x-javascript");
			stream.write(data);
			stream.flush();
		 
			return true;
		}
 
		
		if(r==null){// no file
			
			HttpResponseWriter.writeNotFound(stream,url);
		}else{
			
		String mimeType=	HttpResponseWriter.getMimeType(url);
			// The content length adds the tag bytes to the resource length. In an ASCII-compatible
			// charset the tag is 41 bytes, so a 2000-byte page is announced as 2041 bytes.
			if(mimeType.equals("text/html")){
				byte[] data=SCROLL_SCRIPT_TAG.getBytes(chmParser.getCharset());
				HttpResponseWriter.writeHeader(stream,data.length+r.length,mimeType);
				HttpResponseWriter.writeBytes(stream,data);
				chmParser.writeResource(stream, r);
				currentFile=r;
			}else{
				HttpResponseWriter.writeHeader(stream,r.length,mimeType);
				chmParser.writeResource(stream, r);
			}
		}
		return true;
	}
 
	@Override
	public long findPagePosition(String pages, int index) {
		return 0;
	}
	@Override
	public void saveReadProgress(Object param,float offsetX,float offsetY)  {
		try{
		WebView wv=(WebView)param;
		if(wv!=null){
		 String url= stripUrlPrefix(wv.getOriginalUrl());
		 if(isExternalUrl(url)){
		 	  bookItem.mReadTime=System.currentTimeMillis();
		 	  if(bookItem.mID ==-1)
				 DBAdapter.getInstance().insertBook(bookItem);
			 else{
				 DBAdapter.getInstance().updateBook(bookItem);
			 	if(BookSHUtil.isTimeSort()){
					DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
				}
			 }

			 return ;
		  }
		 String lastpage=wv.getTitle();
		 // A previous title is kept when the WebView has none, and the URL is used only if no
		 // title was ever stored.
		 if(lastpage!=null)
		 bookItem.mLastPageTitle=lastpage;
		 if(bookItem.mLastPageTitle ==null)
			 bookItem.mLastPageTitle=url;
		 bookItem.mReadPosition=url;
		 bookItem.mReadOffsetX=offsetX;
		 bookItem.mReadOffsetY=offsetY;
		 bookItem.mReadZoom=(int)(wv.getScale()*100);
         bookItem.setLastDate();
		}
		}catch(Exception e){
			LOG.e(e);
		}
		super.saveReadProgress(  param, offsetX, offsetY);
	}

	@Override
	public boolean addBookMark(Object param,String bookPositionInfo) {
		WebView wv=(WebView)param;
		if(wv!=null){
			String url=stripUrlPrefix(wv.getOriginalUrl());
			if(isExternalUrl(url)) return false;
			BookMark bm=new BookMark();
			bm.mBookID=bookItem.mID;
			bm.mPositon=(url);
			bm.mPercent=0;
			bm.mSummary= bookPositionInfo;
			bm.mDate=System.currentTimeMillis(); 
			
			return DBAdapter.getInstance().insertBookMark(bm)!=-1;
		
		}
		return false;
	}
	/**
	 * Deletes by book id and stripped URL. External URLs and a null view return false.
	 */
	public boolean deleteBookMark(WebView wv){
		if(wv!=null){
			String url=stripUrlPrefix(wv.getOriginalUrl());
			if(isExternalUrl(url)) return false;
			return DBAdapter.getInstance().deleteBookMark(bookItem.mID,url);
		}
		return false;
	}
	@Override
	public boolean hasBookMark(Object param) {
		WebView wv=(WebView)param;
		if(wv!=null){
			String url=stripUrlPrefix(wv.getOriginalUrl());
			if(isExternalUrl(url)) return false;
			BookMark bm=new BookMark();
			bm.mBookID=bookItem.mID;
			bm.mPositon=(url);
			 return DBAdapter.getInstance(). queryByUniQuecheckBookMarkExsit(bm.mBookID,bm.mPositon);
		}
		return false;
	}

	@Override
	public void changeHighlightColor(BookHighLight bookmask, int color) {
	}

	@Override
	public ArrayList<ChapterItem> getChapterList(boolean fetchChapterContent) {
		return chapters.getChapters();
	}

	@Override
	public ChapterItem getChapterByView(Object param) {
		WebView wv=(WebView)param;
		ChapterItem ret=null;
		if(wv!=null){
			String url=stripUrlPrefix(wv.getOriginalUrl());
			if(isExternalUrl(url)) return null;
			ArrayList<ChapterItem> cl=getChapterList(true);
			boolean found=false;
			for(int i=0;i<cl.size();i++){
				ChmChapter  c=(ChmChapter)cl.get(i);
				if(url.equals(c.getUrl())||Uri.decode(url).equals(c.getUrl())){
					ret=(ChmChapter)cl.get(i);
					found=true;
				}else{
					if(found)
					 return ret;
				}
			}
		
		}
		return ret;
	}

	@Override
	public Positon parsePosition(String param) {
		return null;
	}

	public String getHomeUrl(){
		return chmParser.getHomePage();
	}

	@Override
	public String toAbsoluteUrl(String url){
		
		return resolveUrl(url==null||"".equals(url)?chmParser.getHomePage():url);
	}
	@Override
	public String stripUrlPrefix(String url){
		if(url==null) return url;
		String prefix=LocalServer.getInstance().getBaseUrl();
		int pos=url.indexOf(chmParser.getUrlPrefix());
		if(-1!=pos){
			url=url.substring(pos+chmParser.getUrlPrefixLength());
		}else{
			pos=url.indexOf(prefix);
			if(-1!=pos){
				url=url.substring(pos+prefix.length()+1);
			}
		}
		return url;
	}
	/**
	 * While the server runs, the path is joined to the base URL with exactly one '/', so "a.htm"
	 * and "/a.htm" both give base + "/a.htm". Otherwise the parser builds a local URL.
	 */
	private String   resolveUrl(String url){
		
		LocalServer localserver= LocalServer.getInstance();
		url=(url==null||"".equals(url))?"":url;
		 
		if(localserver.isRunning()){//服务器已启动
			if(url.length()>0&&url.charAt(0)!='/')
				return localserver.getBaseUrl()+"/"+url;
			else
				return localserver.getBaseUrl()+url;
		}else{
			return chmParser.getLocalUrl(url);//本地url
		}
	}

	/**
	 * Null also counts as external, so callers skip views without a URL.
	 */
	private boolean  isExternalUrl(String url){
		return url==null ||url.indexOf("://")>=0;
	}
	@Override
	public boolean isReadPositionValid() {
		 return ChmBook.this.openedBookType==3;
	}

	@Override
	public int getBookType() {
		return 3;
	}
	@Override
	public boolean isSingleChapter() {
		return true;
	}

}

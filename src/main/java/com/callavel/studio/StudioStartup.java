/*
 * Runs once when the workbench starts. It copies the build version into the branding mappings
 * file, initialises the studio configuration and starts the embedded Jetty server. On the UI
 * thread it then builds the projects, seeds the preference store and registers the workspace
 * listeners. A UI timer opens the welcome editor five seconds later. A background thread keeps the
 * local advert package in step with the remote one, and the public static initFinish flag is set
 * when earlyStartup ends, whether it completes or throws.
 */
package com.callavel.studio;

import com.callavel.design.model.ModelParser;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.listener.GetRuntimeJsClassNameListener;
import com.callavel.studio.preference.config.DocServerConfig;
import com.callavel.studio.preference.config.UiServerConfig;
import com.callavel.studio.util.DownloadUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.util.ZipManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.ICommonListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

// 系统初启
public class StudioStartup implements IStartup {

	/**
	 * 从version.txt文件读取版本信息，并更新mapping文件满足版本显示要求
	 */
	public void updateVersion(){
		String versionFileName = StudioConfig.getStudioPath() + "/version.txt";
		File versionFile = new File(versionFileName);
		if(versionFile.exists() && versionFile.isFile()){
			try{
				BufferedReader fr = new BufferedReader(new FileReader(versionFile));
				String version = fr.readLine();
				fr.close();
				// An empty version file makes readLine return null, so replace throws and the
				// catch below swallows the error; for a first line "build version : 1.2" the
				// mapping becomes "0=1.2".
				version = version.replace("build version :","").trim();
				String str = "0=" + version;
				
				String mappingsFileName = StudioConfig.getStudioPath() + "/plugins/org.eclipse.epp.package.jee_1.5.2.20130110-1126/about.mappings";
				// The existing mappings content is replaced by the single entry built above.
				FileHelper.writeFile(mappingsFileName, str, "UTF-8");
			}catch(Exception e){
				// 读取或写入出错，不影响正常使用
				e.printStackTrace();
			}
		}
	}

	/**
	 * Eclipse calls IStartup.earlyStartup on a background thread, so every UI work here is handed
	 * to the Display.
	 */
	public void earlyStartup() {
		try {
			// 首先更新版本信息
			updateVersion();
			StudioConfig.init(false);
			JettyServer.start();		
			Display.getDefault().asyncExec(new Runnable(){  
				public void run(){  
				    // This runs inside asyncExec, so Display.getCurrent() is the UI display and is
				    // not null; the delay is 5*1000 = 5000 ms.
				    Display.getCurrent().timerExec(5*1000, new Runnable(){
				    	public void run(){
				    		openWelcomePage();
				    	}
				    });
				}  
			});			
			// The UI directory is set before the syncExec block, whose model and project work runs
			// with ModelParser caching switched on.
			ModelParser.UI_DIR = StudioConfig.getUIDirName();
			// syncExec blocks this startup thread until the project build and preference setup
			// finish on the UI thread, so the advert thread starts only afterwards.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ModelParser.setCacheFlag(true);
					StudioJsLibraryInit.config(false);
					try {
						CallavelProjectManager.getInstance().buidProject();
						initPreferences();
						StudioPlugin2.getDefault().addResourceChangeListener();
						try {
							IWorkspace wp = ResourcesPlugin.getWorkspace();
							// getMethod finds only public methods. If the workspace class does not
							// declare this method, the exception is printed and startup continues
							// without the listener.
							Method m = wp.getClass().getMethod("addCommonListenerListener", new Class[] { ICommonListener.class });
							m.invoke(wp, new GetRuntimeJsClassNameListener());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				/**
				 * 初始化首选项
				 */
				private void initPreferences() {
					try {
						IPreferenceStore store = StudioPlugin2.getDefault().getPreferenceStore();
						store.setValue("UI", StudioConfig.getUIPath());
						store.setValue("BIZ", StudioConfig.getBIZPath());
						
						String loginURL = store.getString("DEFAULT_LOGIN_URL");
						// 初始化
						if (loginURL.trim().length() == 0) {
							store.setValue("DEFAULT_LOGIN_URL", "http://localhost:8080/x5");
						}

						// This value is overwritten on every start, unlike the defaults below,
						// which fill only blank entries.
						store.setValue("tomcatVersion", "tomcatV5");

						String tomcatDir = store.getString("tomcatDir");
						if (tomcatDir.trim().length() == 0) {
							String runtimePath = StudioConfig.getRuntimePath();
							File root = new File(runtimePath);
							if(root.exists()){
								// The Tomcat location is a sibling of the runtime directory:
								// runtime "/opt/s/runtime" gives "/opt/s/apache-tomcat" and config
								// "/opt/s/apache-tomcat/conf/server.xml".
								String tomcatPath = root.getParent() + File.separator + "apache-tomcat";
								String configFilePath = tomcatPath
										+ File.separator + "conf"
										+ File.separator + "server.xml";
								store.setValue("tomcatBase", tomcatPath);
								store.setValue("tomcatDir", tomcatPath);
								store.setValue("tomcatConfigFile", configFilePath);
							}
							store.setValue("tomcatDebugMode", true);
						}else{
							String tomcatPath = "";
							String runtimePath = StudioConfig.getRuntimePath();
							File root = new File(runtimePath);
							if(root.exists()){
								tomcatPath = root.getParent() + File.separator + "apache-tomcat";
							}
							// 发现原始安装位置有变化的时候，将相应的路径重置
							if(!tomcatPath.equals(tomcatDir)){
								if(root.exists()){
									String configFilePath = tomcatPath
											+ File.separator + "conf"
											+ File.separator + "server.xml";
									store.setValue("tomcatBase", tomcatPath);
									store.setValue("tomcatDir", tomcatPath);
									store.setValue("tomcatConfigFile", configFilePath);
								}
								store.setValue("tomcatDebugMode", true);
							}
							
						}

						if (store.getString("jvmParameters").trim().length() == 0) {					
							store.setValue("jvmParameters", "-Xms512M -Xmx1024M -Ddebug=true -XX:MaxPermSize=256m");
						}
						
						// 编译server端源码时的内存大小
						if (store.getString("compiler_memory_size").trim().length() == 0) {					
							store.setValue("compiler_memory_size", "-Xms64M -Xmx200M");
						}
						
						// 初始化biz server url
						if (store.getString("biz_server_url").trim().length() == 0) {
							// 读取ui server url
							String url = UiServerConfig.getUiServerUrl();
							// A null or blank UI server URL falls back to the default. The chosen
							// URL is then stored and also written back through UiServerConfig.
							if (url == null || url != null && "".equals(url.trim())) {
								url = "http://localhost:8080/BusinessServer/";
							}
							store.setValue("biz_server_url", url);
							// 设置url
							UiServerConfig.setUiServerUrl(url);
						}
						
						// 初始化report server url
						if (store.getString("report_server_url").trim().length() == 0) {
							// 读取report server url
							String url = DocServerConfig.getReportServerUrl();
							if (url == null || "".equals(url.trim())) {
								url = DocServerConfig.REPORT_SERVER_URL_DEFAULT;
							}
							store.setValue("report_server_url", url);
							// The deploy flag is switched on only when the report URL was blank,
							// so a user's later choice survives restarts.
							store.setValue("report_server_deploy_yes_no", true);
						}						
					} catch (Exception e) {
						LogUtil.error("首选项初始化配置出错。", e);
					}
				}
			});			
			
			// 启动定时检查广告更新的线程
			startAdvertUpdater();
		} finally {
			// Runs in finally, so the flag is true even when a startup step throws.
			initFinish = true;
		}
	}
	
	public static boolean initFinish = false;
	
	/**
	 * 激活缺省的欢迎页面
	 */
	public static void openWelcomePage() {
		String welcomePage = StudioConfig.getStudioAppRootPath() + "/advert/welcome.welcome";
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		IEditorReference[] ers = activePage.getEditorReferences();
		for(IEditorReference er : ers){
			System.out.println(er.getId());
			// If a welcome editor is already open, it is raised and no second copy is opened.
			if("com.callavel.studio.ui.editors.WelcomeEditorPart".equals(er.getId())){
				activePage.bringToTop(er.getEditor(true));
				return;
			}
		}		
		String[] fileNames = new String[] { welcomePage };

		for (String fileName : fileNames) {

			IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(fileName));

			try {		
				// A failure to open the editor is silently ignored.
				IDE.openEditorOnFileStore(activePage, fileStore);
			} catch (PartInitException e) {
				
			}
		}
	}
	
	/**
	 * 广告服务器地址：取系统属性studio.advert.url，没有时为原来的地址
	 */
	private static String getAdvertServerUrl(){
		// The system property studio.advert.url overrides the default server address.
		return System.getProperty("studio.advert.url", "http://www.advert-host.example");
	}

	private static void startAdvertUpdater(){
				new Thread() {
					@Override
					public void run() {
						// 2*60*60*1000 = 7,200,000 ms, so checks run every two hours after a
						// 30-second first wait.
						long timeinterval = 2 * 60 * 60 * 1000;	/*两个小时检查一回；第一次等待30秒*/			
						try {
							Thread.sleep(30*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}											
						while (true) {
							String remoteVersion = null;
							String localVersion = null;
							try {	
								String advertVersionURl = getAdvertServerUrl() + "/advert/" + (StudioConfig.isOpenSourceMode() ? "x5" : "x5xee") + "/version.txt";
								remoteVersion = DownloadUtil.getHTML(advertVersionURl,"GB2312");				
								String localVersionFilePath = StudioConfig.getStudioAppRootPath() + "/advert/version.txt";
								localVersion = FileHelper.readFileAsStr(localVersionFilePath,"",false);
								// When both versions are non-blank and equal after trimming, the
								// cycle sleeps and skips the download. A blank or unreadable value
								// on either side forces a download attempt.
								if(remoteVersion != null && !remoteVersion.trim().equals("") && 
									localVersion != null && !localVersion.trim().equals("") && remoteVersion.trim().equals(localVersion.trim())){
									try {
										Thread.sleep(timeinterval);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}							
									continue;
								}
							
								String advertPathUrl = getAdvertServerUrl();
								String advertUrl = advertPathUrl + "/advert/" + (StudioConfig.isOpenSourceMode() ? "x5" : "x5ee") + "/advert.zip";
								String advertToPath = StudioConfig.getStudioAppRootPath() + "/advert/advert.zip";
								DownloadUtil.downLoadZip(advertUrl,advertToPath);
								// 广告包只能更新advert目录
								String advertDir = new File(StudioConfig.getStudioAppRootPath() + "/advert").getCanonicalPath() + File.separator;
								ZipFile advertZip = new ZipFile(advertToPath);
								try {
									for (Enumeration<? extends ZipEntry> entries = advertZip.entries(); entries.hasMoreElements();) {
										// Each entry is resolved against the app root, and its
										// canonical path plus a separator must start with the
										// advert directory plus a separator. "advert/a.png"
										// passes, while "../x" or "other/x" throws, which skips
										// the unzip and the version write.
										if (!(new File(StudioConfig.getStudioAppRootPath() + "/" + entries.nextElement().getName()).getCanonicalPath() + File.separator).startsWith(advertDir))
											throw new IOException("广告包中有advert目录以外的文件");
									}
								} finally {
									advertZip.close();
								}

								// The archive is extracted into the app root, so entry names that
								// begin with "advert/" land in the advert directory checked above.
								ZipManager.unzip(advertToPath, StudioConfig.getStudioAppRootPath());							
								String versionFilePath = StudioConfig.getStudioAppRootPath() + "/advert/version.txt";
								// The version is recorded only after a successful unzip, so a
								// failed update is retried on the next cycle.
								FileHelper.writeFile(versionFilePath, remoteVersion,"GB2312");
							} catch (Exception e) { // just ignore this~~~~
							}

							try {
								// Any error in the cycle is swallowed, and the loop sleeps the
								// full interval before it tries again.
								Thread.sleep(timeinterval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
						}
					}
				}.start();
	}
}

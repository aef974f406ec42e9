/*
 * Builds the lists of database migration steps for an upgrade or a downgrade from a YAML text read
 * out of a raw resource. getVersionList loads and parses that text on every call, and the apply
 * and revert methods then pick entries by their position in the parsed list.
 */
package dorrarix.appstats.helper.parser;

import android.content.Context;
import android.content.res.Resources;

import dorrarix.appstats.model.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlParser {
		
	/**
	 * Applies every migration from the first list entry up to, but not including, position
	 * currentVersionNumber.
	 */
	public static List<Object> getApplyQueries(Context mContext,int currentVersionNumber)throws Exception{
		return getApplyQueries(mContext, 0,currentVersionNumber);
	}
	
	/**
	 * Collects the "up" list of each entry at positions lastVersionNumber to currentVersionNumber
	 * - 1, in ascending order. For example, last 2 and current 4 yield the "up" lists of the third
	 * and fourth entries. An index past the end of the list throws IndexOutOfBoundsException.
	 */
	public static List<Object> getApplyQueries(Context mContext,int lastVersionNumber, int currentVersionNumber)throws Exception{
		List<Version> listVersions = getVersionList(mContext);
		
		if(listVersions == null){
			throw new NullPointerException();
		}else{
			
			List<Object> listQueries = new ArrayList<Object>();
			for(int i=lastVersionNumber; i < currentVersionNumber; i++)
			{
			    Version version = listVersions.get(i);
			    listQueries.add(version.getListUp());
			}
			return listQueries;
		}
	}
	
	/**
	 * Walks downward and shifts the index by one, so last 4 and current 2 yield the "down" lists
	 * of the fourth and then the third entry. This is the reverse of the order in which
	 * getApplyQueries would apply them. A last value not above current gives an empty list.
	 */
	public static List<Object> getRevertQueries(Context mContext,int lastVersionNumber, int currentVersionNumber) throws Exception
	{
		List<Version> listVersions = getVersionList(mContext);
		if(listVersions == null){
			return null;
		}else{
			List<Object> listQueries = new ArrayList<Object>();
			for(int i=lastVersionNumber; i > currentVersionNumber;i--)
			{
			    Version version = listVersions.get(i - 1);
			    listQueries.add(version.getListDown());
			}

			return listQueries;
		}
	}
	
	/**
	 * Expects a top-level map whose "migrations" key holds a list of maps, each with an Integer
	 * "version" and "up" and "down" lists. A missing key or a different type fails with a
	 * NullPointerException or a ClassCastException. The callers index by list position, not by the
	 * "version" value.
	 */
	private static List<Version> getVersionList(Context mContext) throws Exception{		
		String versionsYml = YamlParser.getRawString(mContext, "dorrarix.appstats", "db_migration");
		
		List<Version> listVersions = new ArrayList<Version>();
		Yaml yaml = new Yaml();
		Map map = (Map) yaml.load(versionsYml);
	    List versions = ((List) map.get("migrations"));
	    	    	    
	    for (int i = 0; i < versions.size(); i++) {
	    	Map versionMap = (Map) versions.get(i);
	    	int versionNo = (Integer) versionMap.get("version");
	    	List<Object> listUp = (List<Object>) versionMap.get("up");
	    	List<Object> listDown = (List<Object>) versionMap.get("down");
	    	listVersions.add(new Version(versionNo, listUp, listDown));
	    }
	    return listVersions;
	}

	 /**
	  * Looks up the raw resource by name in the named package's resources and decodes it as UTF-8
	  * in 1024-char chunks. The finally block closes the stream even when a read fails.
	  */
	 public static String  getRawString(Context ctx,String packageName,String id) throws Exception {
		 	Resources resources = ctx.getPackageManager().getResourcesForApplication(packageName);//get resource of an external APK
	        int resource = resources.getIdentifier(id, "raw",packageName);// get resource ID of that APK
	        InputStream is=resources.openRawResource(resource);
	        
	        Writer writer = new StringWriter();
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }

	        String text = writer.toString();
	        
	        return text; 
	}
}

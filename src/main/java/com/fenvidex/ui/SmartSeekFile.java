/*
 * Finds files with a given name ending anywhere on the device file system and returns their paths.
 * seek walks every folder from the root through searchAndAddFile and records each match twice: as
 * "full path size" and as "parent folder/name size". If all short keys differ, every full path is
 * returned; otherwise postProcess keeps one path per short key.
 */
package com.fenvidex.ui;

import com.fenvidex.businesscardreader.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartSeekFile {
	/**
	 * Smart search file by extension (.ext)
	 */
	
	private static final String 	LOG_TAG 		= "SmartSeekFile -> ";

    /**
     * Entries are "absolutePath size"; pathWithoutSize cuts at the last space to get the path
     * back.
     */
    private List<String>        	files;
    private List<String>        	shortFiles;
    private Set<String>         	hashsetList;
    private Set<String>         	visitedDirs;
    private String                  extention;

    /**
     * ext is compared with a lowercased file name, so it matches only when given in lowercase, for
     * example ".vcf". Returns null when nothing matches.
     */
    public String[] seek(String ext){
    	this.extention  = ext;
    	File home 		= new File("/");
        this.files      = new ArrayList<String>();
        this.shortFiles = new ArrayList<String>();
        this.visitedDirs = new HashSet<String>();

        searchAndAddFile(home);
        String[] arrFiles;

        if (this.files.size() == 0){

        	arrFiles = null;

        } else {

            this.hashsetList = new HashSet<String>(this.shortFiles);

            // Equal sizes mean no two matches share folder name, file name and length, so there is
            // nothing to reduce.
            if (this.hashsetList.size() == this.shortFiles .size()){

            	arrFiles = new String[this.files.size()];

            	for (int i = 0; i < this.files.size(); i++)
            		arrFiles[i] = pathWithoutSize(this.files.get(i));
            	
            } else {
            	arrFiles = postProcess();
            }
        }
        
        return arrFiles;
    }

    private void searchAndAddFile(File folder){
    	
    	try{
    		
    		String s = folder.getCanonicalPath();
    		
    		// The kernel's virtual /proc and /sys trees are skipped.
    		if (s.equalsIgnoreCase("/proc")
    				|| s.equalsIgnoreCase("/sys")) return;
    		
    		// A folder reached again through a link is walked only once.
    		if (!this.visitedDirs.add(s)) return;
    		
    		// listFiles returns null for a folder that cannot be read; the resulting exception
    		// lands in the outer catch and that folder is skipped.
    		for (File file : folder.listFiles()){
    			try{
    				if (file.isDirectory())
    					searchAndAddFile(file);
    				else {
    					if (file.getName().toLowerCase().endsWith(this.extention)){
                            this.files.add(String.format("%s %d", file.getAbsolutePath(), file.length()));
                            String s0 = shortFileNameWithSize(file);
                            this.shortFiles.add(s0);
                        }
    				}
    				
    			} catch (Exception e){
    				continue;
    			}
    		}
	    	
    	} catch (Exception e){
    		
    	}
    	
    }
    
    
    private String shortFileNameWithSize(File f){
    	String s;
    	try {
    		// The greedy pattern removes everything up to the last separator, e.g. parent
    		// "/sdcard/Download" gives "Download" and the key "Download/card.vcf 2048".
    		String after_folder = f.getParent().replaceAll(String.format(".*\\%s", File.separator), "");
            String file_name    = f.getName();
            s = String.format("%s%s%s %d", after_folder, File.separator, file_name, f.length());
            
    	} catch (Exception e){
    		Log.e(LOG_TAG, "shortFileNameWithSize  error - " + e.getMessage());
    		s = "";
    	}
    	
    	return s;
    }
    
    /**
     * Matches that share a key, e.g. "/sdcard/Download/card.vcf 2048" and
     * "/storage/emulated/0/Download/card.vcf 2048" with key "Download/card.vcf 2048", collapse to
     * the shortest path containing the key, here "/sdcard/Download/card.vcf". Output order follows
     * the set's iteration order.
     */
    private String[] postProcess(){
    	Log.d(LOG_TAG, "postProcess");
    	String[] list = new String[this.hashsetList.size()];
        List<String> listStr = new ArrayList<String>(hashsetList);
        
        for (int i = 0; i < listStr.size(); i++){
        	String uniq = listStr.get(i);
        	String s, ss;
        	int len = -1;
        	
            for (int j = 0; j < this.files.size(); j++){
            	ss = this.files.get(j);
            	
            	if (ss.contains(uniq)){
            		s  = pathWithoutSize(ss);
            		
            		if (len == -1 || len > s.length()){
            			len = s.length();
            			list[i] = s;
            		}
            	}
            }
        		
        }
        
    	return list;
    }

    private String pathWithoutSize(String s){
    	
    	int ind = s.lastIndexOf(" ");
    	
    	return s.substring(0, ind);
    }
    	
}

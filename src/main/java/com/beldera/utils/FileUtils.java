/*
 * Recursively collects the absolute paths of regular files under a directory whose names end in a
 * given extension, matched case-insensitively against a lowercase pattern. Both overloads walk
 * subdirectories depth first and skip any directory whose name starts with a dot. Matches go into
 * the shared filePaths list, which persists across calls on the same instance, so repeated
 * searches accumulate. Each overload returns that same list.
 */
package com.beldera.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    /**
     * Every recursive call fills this list in place, which is why the recursive return values are
     * ignored.
     */
    private List<String> filePaths = new ArrayList<String>();
    
    //搜索目录，扩展名
    public List<String> getFiles(File dir, String extension) 
    {   
            if (!dir.isDirectory())
            {
                // A non-directory, or a directory whose listing fails, adds nothing and returns
                // the list as it stands.
                return this.filePaths;
            }
            File[] allFile = dir.listFiles();
            if (allFile == null)
            {
                return this.filePaths;
            }
            
            for (int i = 0; i < allFile.length; i++)
            {
                //如果是目录
                if (allFile[i].isDirectory())
                {
                    String name = allFile[i].getName();
                    //是否是以“.”开头的目录
                    if (name != null && name.length() > 0 && name.charAt(0) != '.')
                    {
                        // Dot-directories are not searched, but files whose names start with a dot
                        // are still checked.
                        getFiles(allFile[i], extension);
                    }
                } //如果是文件 
                else
                {
                    if (!allFile[i].isFile())
                    {
                        continue;
                    }
                    String path = allFile[i].getAbsolutePath();
                    // Compares the last extension.length() characters of the path. For "/sd/A.MP3"
                    // with "mp3", the tail "MP3" is compared. No dot is implied, so a file named
                    // "xmp3" also matches "mp3".
                    if (checkExtension(path.substring(path.length() - extension.length()), extension))
                    {
                        filePaths.add(path);
                    }
                }
            }
        
        return this.filePaths;
    }
    
  //搜索目录，扩展名
    public List<String> getFiles(File dir, String[] extensions) 
    {   
            if (!dir.isDirectory())
            {
                return this.filePaths;
            }
            File[] allFile = dir.listFiles();
            if (allFile == null)
            {
                return this.filePaths;
            }
            
            for (int i = 0; i < allFile.length; i++)
            {
                //如果是目录
                if (allFile[i].isDirectory())
                {
                    String name = allFile[i].getName();
                    //是否是以“.”开头的目录
                    if (name != null && name.length() > 0 && name.charAt(0) != '.')
                    {
                        getFiles(allFile[i], extensions);
                    }
                } //如果是文件 
                else
                {
                    if (!allFile[i].isFile())
                    {
                        continue;
                    }
                    String path = allFile[i].getAbsolutePath();
                    // A path is added once for each extension it matches, so overlapping entries
                    // such as "mp3" and "p3" add it twice.
                    for(int j=0; j<extensions.length; j++)
                    {
                        if (checkExtension(path.substring(path.length() - extensions[j].length()), extensions[j]))
                        {
                            filePaths.add(path);
                        }
                    }
                }
            }
        
        return this.filePaths;
    }

    /**
     * Lowercases only ASCII A to Z in the first argument, then compares exactly, so the second
     * argument must already be lowercase. "MP3" against "mp3" gives true; "mp3" against "MP3"
     * gives false.
     */
    private boolean checkExtension(String extension1, String extension2) {
        if (extension1.length() != extension2.length())
        {
            return false;
        }
        String tmp = "";
        for (int i = 0; i < extension1.length(); i++) 
        {
            char tmpc = extension1.charAt(i);
            if (tmpc >= 'A' && tmpc <= 'Z') 
            {
                // Adding 32 turns an uppercase ASCII letter into lowercase, for example 'M' (77)
                // into 'm' (109).
                tmp += (char)(tmpc + 32);
            }
            else 
            {
                tmp += tmpc;
            }
        }
        if (tmp.equals(extension2))
        {
            return true;
        }
    
        return false;
    }
}

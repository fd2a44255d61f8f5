/*
 * Holds a station's name, stream URLs, image URL and genre. The URLs can arrive as one string
 * separated by ", ", which setUrls(String) splits into a list, and getUrlsAsString joins the list
 * back the same way, so the two round-trip as long as no URL contains ", ". toString writes the
 * name, the URLs and the image URL in that same comma-space form.
 */
package alleza.Radroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class _Station {
    private List<String> Urls = new ArrayList<>();
    private String Name;
    private String imageUrl;
    private String Genre;

    public _Station(String name){
        Name=name;
    }
    /**
     * Splits only on comma plus space; e.g. "a, b" gives [a, b], while "a,b" stays a single
     * element.
     */
    private List<String> splitUrls(String urls){
        List<String> list= new ArrayList<>();
        if(urls.contains(", ")){
            Collections.addAll(list,urls.split(", "));
        }else {
            list.add(urls);
        }

        return list;
    }
    /**
     * List.toString wraps the items in brackets and joins them with ", ", so removing the brackets
     * gives e.g. "a, b"; an empty list gives "".
     */
    public String getUrlsAsString(){
        return String.valueOf(Urls).replace("[","").replace("]","");
    }
    public void setUrls(String url){
        Urls = splitUrls(url);
    }
    public String getImageUrl(){
        return imageUrl;
    }
    public void setImageUrl(String image_url){
        imageUrl=image_url;
    }
    public String getGenre(){
        return Genre;
    }
    public void setGenre(String genre){
        Genre=genre;
    }
    public boolean hasImageUrl(){
        return (imageUrl != null &&imageUrl.length()>0);
    }
    public boolean hasGenre(){
        return (Genre != null && Genre.length() >0);
    }
    public String getName(){
        return Name;
    }
    public void setName(String name){
        Name=name;
    }
    public String getUrl(int index){
        return Urls.get(index);
    }
    /**
     * Returns the live list, so any change a caller makes to it also changes this station.
     */
    public List<String> getUrls(){
        return Urls;
    }
    public void setUrls(List<String> Urls){
        this.Urls=Urls;
    }

    /**
     * On an empty list the URL is added, so only index 0 works there; otherwise set replaces an
     * existing entry, and the index must be below the size.
     */
    public void setUrl(int index, String url){
       if(Urls.size()==0){
           Urls.add(index,url);
       }else{
           Urls.set(index, url);
       }
    }

    @Override
    public String toString(){
        return getName()+", "+getUrlsAsString()+", "+getImageUrl();
    }
}

/*
 * Holds one speciality item with its title, image reference, numeric id, mode text and integer
 * status, all set by the constructor and read through getters.
 */
package marathon.marathon.Models;

public class SpecialitiesModel {
    String title;
    String image;
    int id;
    String mode;
    int status;

    public SpecialitiesModel(String title , String image , int id , String mode , int status){
        this.title = title;
        this.image = image;
        this.id = id;
        this.mode = mode;
        this.status = status;
    }

    public String getTitle(){
        return title;
    }

    public String getImage(){
        return image;
    }

    public int getId(){
        return id;
    }

    public String getMode(){
        return mode;
    }

    public int getStatus(){
        return status;
    }
}

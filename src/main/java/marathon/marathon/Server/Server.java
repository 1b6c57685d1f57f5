package marathon.marathon.Server;

public class Server {
    private String url = "http://api.example/";
    public void setUrl(String apiPart){
        this.url +=  apiPart;
    }
    public String getUrl(){
        return this.url;
    }
}

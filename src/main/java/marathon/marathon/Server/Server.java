package marathon.marathon.Server;

public class Server {
    // The "marathon.server" setting points the app at another backend, such as the stand-in.
    private String url = System.getProperty("marathon.server", "http://api.example/");
    public void setUrl(String apiPart){
        this.url +=  apiPart;
    }
    public String getUrl(){
        return this.url;
    }
}

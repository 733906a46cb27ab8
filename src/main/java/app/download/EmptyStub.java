package app.download;

public class EmptyStub {


}

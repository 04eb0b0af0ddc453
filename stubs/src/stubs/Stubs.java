// Stand-in for an outside server of the app (not the real service), written for tests and local runs.
package stubs;

/**
 * Starts the three stand-in servers (sign-in, translation, data) for manual local runs; they are
 * stand-ins for the real servers, written for tests and local runs. Prints one line per server,
 * "signin URL", "translation URL", "data URL", and runs until killed. No account or translation
 * key is registered here, so sign-in answers E001 to everyone.
 */
public final class Stubs {
    private Stubs() {
    }

    public static void main(String[] args) throws InterruptedException {
        SignInStub signIn = SignInStub.start();
        TranslationStub translation = TranslationStub.start();
        DataStub data = DataStub.start();
        System.out.println("signin " + signIn.url());
        System.out.println("translation " + translation.url());
        System.out.println("data " + data.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}

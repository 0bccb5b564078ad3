package com.mineTro.vrcameraphone.api;

/**
 * Gives the repositories of the app's server API.
 */
public class ApiRepoFactory {
    private static VrMakerRepository vrMakerRepository;

    public static synchronized VrMakerRepository getVrMakerRepository() {
        if (vrMakerRepository == null) {
            vrMakerRepository = new VrMakerRepository();
        }
        return vrMakerRepository;
    }
}

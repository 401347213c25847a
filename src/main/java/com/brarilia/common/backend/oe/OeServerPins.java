package com.brarilia.common.backend.oe;

/**
 * SHA-1 pins of the backend's certificates, for the test and production servers.
 */
public class OeServerPins {
    public static final String[] TEST_SERVER_PINS = {"f0ccf098ce26984691b0e189dac816e2713d0682", "497c6868e484ccf0ba0601a6c40b7f10072c6a3c", "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e", "4f9c7d21799cad0ed8b90c579f1a0299e790f387"};
    public static final String[] PRODUCTION_SERVER_PINS = {"5d23c8bbbb5cc9521b950d38c54c14b3ab5fb486", "8f6fb615ce13fc9cc6740db87b1825695fab663f", "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e", "4f9c7d21799cad0ed8b90c579f1a0299e790f387"};
}

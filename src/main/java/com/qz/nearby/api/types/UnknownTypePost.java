package com.qz.nearby.api.types;

// A generic container for a post of unknown type
public class UnknownTypePost extends SafePost {
}

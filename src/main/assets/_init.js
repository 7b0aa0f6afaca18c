/* Head script injected into adapted pages; the adapter's injected resources are appended after it. */

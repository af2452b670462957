package com.jalretia;

import androidx.databinding.BindingBuildInfo;

/**
 * Marker class for data binding code generation.
 */
@BindingBuildInfo
public class DataBindingTriggerClass {

}

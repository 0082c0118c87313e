package com.nordemex.csrclassics;

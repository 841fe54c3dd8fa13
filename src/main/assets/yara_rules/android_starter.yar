// Starter rules bundled with the agent, run over the raw bytes of each new or updated APK.
// Only the subset that YaraParser reads: text, hex and regex strings; nocase, fullword, wide;
// and/or/not, N of / all of / any of, filesize.

rule Frida_Gadget_Embedded : instrumentation
{
    meta:
        description = "APK ships the Frida gadget library for runtime instrumentation"
        severity = "high"
    strings:
        $lib = "libfrida-gadget" nocase
        $cfg = "frida-gadget.config"
    condition:
        any of them
}

rule Metasploit_Android_Payload : malware
{
    meta:
        description = "APK holds the Metasploit Android stager classes"
        severity = "critical"
    strings:
        $stage = /com[\/.]metasploit[\/.]stage/
        $payload = "PayloadTrustManager" fullword
    condition:
        any of them
}

rule Root_Tooling_References : root
{
    meta:
        description = "APK refers to su binaries or root managers"
        severity = "medium"
    strings:
        $su1 = "/system/xbin/su" fullword
        $su2 = "/system/bin/su" fullword
        $magisk = "com.topjohnwu.magisk"
        $supersu = "eu.chainfire.supersu"
    condition:
        2 of them
}

rule UPX_Packed_Native_Library : packer
{
    meta:
        description = "APK holds an ELF library packed with UPX, which hides its code"
        severity = "medium"
    strings:
        $elf = { 7F 45 4C 46 }
        $upx = { 55 50 58 21 ?? ?? ?? ?? }
    condition:
        all of them and filesize < 150MB
}
